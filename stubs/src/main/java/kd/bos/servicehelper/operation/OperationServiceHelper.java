// Host platform stand-in: the operation service.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Host stand-in: runs the "save" operation (the only one called) on records.
 */
public class OperationServiceHelper {

    /**
     * Saves the records; a failure gives an unsuccessful result with the error as its one message.
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs) {
        try {
            SaveServiceHelper.save(objs);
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
