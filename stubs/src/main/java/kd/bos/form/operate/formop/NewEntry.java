// Host platform stand-in: the operation adding an entry row.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.EntryGridOperate;

public class NewEntry extends EntryGridOperate {

    public NewEntry(String operateKey, String entityId) {
        super(operateKey, entityId);
    }
}
