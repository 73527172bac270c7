/*
 * Reports a failed step on a folio part as a ViewerException, with or without an underlying cause.
 */
package com.valnezo.cosmicoriginsandroid.library.operation.exceptions;

import com.valnezo.cosmicoriginsandroid.ViewerException;

/**
 * Downloading, checking or extracting a folio part failed.
 */
public class PartDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public PartDownloadException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Use this form to keep the lower-level failure as the exception's cause.
     */
    public PartDownloadException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
