// Host platform stand-in: the operation service.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Host stand-in: runs the "save" and "delete" operations on records.
 */
public class OperationServiceHelper {

    /**
     * Saves or deletes the records; a failure gives an unsuccessful result with the error as its
     * one message.
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs) {
        try {
            if ("save".equals(opKey)) {
                SaveServiceHelper.save(objs);
            } else if ("delete".equals(opKey)) {
                BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(entity),
                        Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
            } else {
                throw new IllegalArgumentException("unsupported operation " + opKey);
            }
            List<Object> pks = new ArrayList<>();
            for (DynamicObject obj : objs) {
                pks.add(obj.getPkValue());
            }
            return new OperationResult(true, "", pks, new ArrayList<>());
        } catch (RuntimeException e) {
            String msg = String.valueOf(e.getMessage());
            List<IOperateInfo> errors = new ArrayList<>();
            errors.add(() -> msg);
            return new OperationResult(false, opKey + " failed: ", new ArrayList<>(), errors);
        }
    }
}
