package com.zalnodor.balance.core.exception;

/**
 * A provider definition could not be loaded or checked. The error code (such as "[08]" or "SD")
 * tells the user which step failed; the detail names the provider or file.
 */
public class ProviderException extends Exception {
    private final String errorCode;

    public ProviderException(String errorCode, Throwable cause) {
        // Here the message is the code alone.
        super(errorCode, cause);
        this.errorCode = errorCode;
    }

    public ProviderException(String errorCode, String detail) {
        // The message is the code, a space and the detail, such as "[08] file.xml". getErrorCode
        // still returns just "[08]".
        super(errorCode + " " + detail);
        this.errorCode = errorCode;
    }

    public ProviderException(String errorCode, String detail, Throwable cause) {
        super(errorCode + " " + detail, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
