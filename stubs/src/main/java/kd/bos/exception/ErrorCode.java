// Host platform stand-in: an error code with its message.
package kd.bos.exception;

/**
 * Host stand-in: an error code with its message.
 */
public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
