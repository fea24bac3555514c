package dk.alnolin.devicesdk;

/**
 * Error raised or reported by the SDK. Unchecked, so it can leave callbacks that declare no
 * exceptions.
 */
public class LDSDKError extends RuntimeException {

    public enum ErrorCode {
        INTERNAL_ERROR,
        BLUETOOTH_CONNECTION_ERROR,
        BLUETOOTH_CONNECTION_TIMEOUT,
        BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION
    }

    private final ErrorCode errorCode;

    private LDSDKError(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public static LDSDKError deviceError(ErrorCode errorCode, String message) {
        return new LDSDKError(errorCode, message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
