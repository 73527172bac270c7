/*
 * Reports a failed metadata fetch with a fixed message, so only the error code passed in tells
 * callers which kind of failure happened.
 */
package com.valnezo.cosmicoriginsandroid.library.operation.exceptions;

import com.valnezo.cosmicoriginsandroid.ViewerException;

/**
 * The metadata of a folio could not be retrieved. The code tells why: 12 network or client
 * error, 22 server error, 32 unparsable response, 42 no metadata.
 */
public class MetadataRetrievalFailedException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public MetadataRetrievalFailedException(int errorCode) {
        super(errorCode, "Unable to retrieve the folio metadata.");
    }
}
