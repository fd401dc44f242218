// Host platform stand-in: the business data writer (deleting records).
package kd.bos.data;

import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Host stand-in: deletes records with their entry rows.
 */
public class BusinessDataWriter {

    public static void delete(MainEntityType type, Object[] pks) {
        synchronized (DB.class) {
            for (Object pk : pks) {
                for (EntryType et : type.getEntries().values()) {
                    DB.execute("delete from " + et.getTableName() + " where fid=?", pk);
                }
                DB.execute("delete from " + type.getTableName() + " where fid=?", pk);
            }
        }
    }
}
