package com.valnezo.cosmicoriginsandroid.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>
 * Builds pull parsers, preferring the one from android.util.Xml and falling back to an
 * XmlPullParserFactory when that one can't be created.
 * </p>
 */
public class PullParserFactory {
    /**
     * Created lazily and guarded by the synchronized getInstance().
     */
    private static PullParserFactory _instance = null;
    // Fallback factory used when android.util.Xml can't provide a parser
    private XmlPullParserFactory _factory = null;

    /**
     * The fallback factory is built up front even if it is never used. A failure here reaches the
     * first caller of getInstance() as a RuntimeException.
     */
    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // Share this message as a runtime exception if creating the factory fails, this is a fatal error.
            throw new RuntimeException(e);
        }

    }

    public synchronized static PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    public XmlPullParser buildParser() {
        XmlPullParser parser = null;
        try {
            // Only AssertionError is caught here. Any other throwable propagates to the caller.
            parser = Xml.newPullParser();
        } catch (AssertionError e) {
            // Fall back to the factory below
        }
        if (parser == null) {
            // android.util.Xml gave no parser; use the factory as a fall back
            try {
                // Each call returns a new parser; parsers are never shared between callers.
                parser = _factory.newPullParser();
            } catch (XmlPullParserException e) {
                throw new RuntimeException(e);
            }
        }
        return parser;
    }
}
