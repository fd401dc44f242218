// Host platform stand-in: the ORM's id generation.
package kd.bos.orm;

import kd.bos.db.DB;

/**
 * Host stand-in: the ORM; here only its primary-key generation (the database sequence).
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return DB.genLongId(entity);
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genLongId(entity);
        }
        return ids;
    }
}
