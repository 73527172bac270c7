/*
 * Reports a failed section download as a ViewerException that holds either one cause or a whole
 * list of them.
 */
package com.valnezo.cosmicoriginsandroid.library.operation.exceptions;

import com.valnezo.cosmicoriginsandroid.ViewerException;

import java.util.List;

/**
 * Downloading a section failed. With several causes, the first is the cause and the others are
 * added as suppressed exceptions.
 */
public class SectionDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public SectionDownloadException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public SectionDownloadException(int errorCode, String message, List<Throwable> causes) {
        // An empty list leaves the cause null and adds nothing suppressed; a list of three makes
        // the first the cause and the other two suppressed.
        super(errorCode, message, causes.isEmpty() ? null : causes.get(0));
        for (int i = 1; i < causes.size(); i++) {
            addSuppressed(causes.get(i));
        }
    }
}
