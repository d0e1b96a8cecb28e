/*
 * Stand-in for the host platform: a business error shown to the user.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The message is the code's pattern with the arguments put in. */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(java.text.MessageFormat.format(errorCode.getMessage(), args));
    }
}
