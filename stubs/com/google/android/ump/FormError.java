// Stand-in for the User Messaging Platform's FormError (see UserMessagingPlatform).
package com.google.android.ump;

public class FormError {
    /**
     * Only this one of the platform's codes exists.
     */
    public interface ErrorCode {
        int INVALID_OPERATION = 3;
    }

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
