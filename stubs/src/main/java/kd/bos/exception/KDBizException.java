// Host platform stand-in: the business exception.
package kd.bos.exception;

/**
 * Host stand-in: an unchecked business error shown to the user.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    /**
     * The code's message.
     */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
