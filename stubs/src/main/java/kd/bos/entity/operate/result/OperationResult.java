// Host platform stand-in: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.List;

/**
 * Host stand-in: the result of an operation: success, message, errors and the primary keys done.
 */
public class OperationResult {

    private final boolean success;

    private final String message;

    private final List<Object> successPkIds;

    private final List<IOperateInfo> errors;

    public OperationResult(boolean success, String message, List<Object> successPkIds, List<IOperateInfo> errors) {
        this.success = success;
        this.message = message;
        this.successPkIds = successPkIds;
        this.errors = errors;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
