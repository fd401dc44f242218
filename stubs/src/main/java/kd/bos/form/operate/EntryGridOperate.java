// Host platform stand-in: an operation on an entry's grid.
package kd.bos.form.operate;

public class EntryGridOperate extends FormOperate {

    private final String entityId;

    public EntryGridOperate(String operateKey, String entityId) {
        super(operateKey);
        this.entityId = entityId;
    }

    /** The entry's key. */
    public String getEntityId() {
        return entityId;
    }
}
