// Host platform stand-in: one message of an operation result.
package kd.bos.entity.operate.result;

/**
 * Host stand-in: one error or validation message of an operation.
 */
public interface IOperateInfo {

    String getMessage();
}
