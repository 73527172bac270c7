/*
 * A checked exception that carries an int code next to its message and can format both for an
 * alert.
 */
package com.valnezo.cosmicoriginsandroid;

/**
 * Base of the viewer's checked exceptions that carry a numeric error code.
 */
public class ViewerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int _errorCode;

    public ViewerException(int errorCode, String message) {
        super(message);
        _errorCode = errorCode;
    }

    public ViewerException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    /**
     * The text shown to the user in an alert: the message followed by the error code, or null
     * when there is no message.
     */
    public String getUserFacingErrorMessage() {
        String message = getMessage();
        // For example, the message "Download failed" with code 7 gives "Download failed (7)"; a
        // null message gives null, not just the code.
        return message == null ? null : message + " (" + _errorCode + ")";
    }
}
