/*
 * A checked exception that DistributionXmlParser throws for a bad response, built either from a
 * message or by wrapping the XML or I/O exception behind it.
 */
package com.valnezo.cosmicoriginsandroid.distribution;

/**
 * A distribution server response could not be parsed.
 */
public class DistributionParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public DistributionParserException(String message) {
        super(message);
    }

    public DistributionParserException(Throwable cause) {
        super(cause);
    }
}
