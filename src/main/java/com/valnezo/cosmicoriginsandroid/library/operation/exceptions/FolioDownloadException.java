/*
 * Reports a failed folio download as a ViewerException that carries only an error code and a
 * message, with no cause.
 */
package com.valnezo.cosmicoriginsandroid.library.operation.exceptions;

import com.valnezo.cosmicoriginsandroid.ViewerException;

/**
 * A folio download could not start or finish (error codes 7xx).
 */
public class FolioDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public FolioDownloadException(int errorCode, String message) {
        super(errorCode, message);
    }
}
