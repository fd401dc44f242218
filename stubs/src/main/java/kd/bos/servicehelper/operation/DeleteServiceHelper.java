// Host platform stand-in: the delete service.
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Host stand-in: deletes the records matching filters, with their entry rows.
 */
public class DeleteServiceHelper {

    public static void delete(String entity, QFilter[] filters) {
        synchronized (DB.class) {
            Object[] pks = QueryServiceHelper.query(entity, "id", filters).stream().map(o -> o.get("id")).toArray();
            BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(entity), pks);
        }
    }
}
