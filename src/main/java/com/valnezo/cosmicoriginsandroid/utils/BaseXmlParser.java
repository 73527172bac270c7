/*
 * Static steps for subclass parsers: createParser opens a document, while skipTag and
 * readXmlTextNoFail each consume one element starting from its start tag. A parsing loop can hand
 * them unknown or text elements and resume from where they leave the parser.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the pull parsers of the application's XML documents.
 */
public class BaseXmlParser {

    /**
     * A new parser over the stream, without namespace processing, positioned at the start of the
     * document.
     */
    protected static XmlPullParser createParser(InputStream stream) throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        // With namespaces off, getName returns tags as written, prefix included.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the document.
        parser.setInput(stream, null);
        return parser;
    }

    /**
     * Skips the element whose start tag the parser is on, with all its content. The parser is
     * left on the element's end tag.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth 1 stands for the start tag the parser is on. For <a><b/>x</a> the depth rises to 2
        // at b, falls to 1 at b's end, ignores the text and stops at 0 on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // Without this a truncated document would loop forever, as next keeps
                    // returning END_DOCUMENT.
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
    }

    /**
     * Reads the text of the element whose start tag the parser is on. For an element holding only
     * text, or nothing, it returns the text ("" for none) and leaves the parser on the element's end
     * tag, like nextText(). For an element with child elements it returns "" instead of failing
     * and leaves the parser on the first child's start tag.
     */
    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = "";
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            text = parser.getText();
            eventType = parser.next();
        }
        return eventType == XmlPullParser.END_TAG ? text : "";
    }
}
