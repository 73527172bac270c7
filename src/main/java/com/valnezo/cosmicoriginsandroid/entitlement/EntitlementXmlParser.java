/*
 * Turns the entitlement server's XML bodies into TicketResponse and EntitlementsResponse values,
 * or into the exceptions that an error body describes. The parse methods build a pull parser
 * through createParser, which requires the expected root element, and then walk its children with
 * nextTag. readTicketValue is shared, so ticket and isLoggedIn are read the same way in both kinds
 * of response. The three throw methods all go through parseError and getErrorCode and never return
 * normally. Every method that receives a stream closes it.
 */
package com.valnezo.cosmicoriginsandroid.entitlement;

import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementException;
import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementsRetrievalException;
import com.valnezo.cosmicoriginsandroid.utils.PullParserFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the responses of the entitlement server. Every value is an element whose text is the
 * value; elements it does not know are skipped. The formats:
 * <pre>
 * ticket:        &lt;ticketResponse&gt;&lt;ticket&gt;..&lt;/ticket&gt;&lt;isLoggedIn&gt;true|false&lt;/isLoggedIn&gt;&lt;/ticketResponse&gt;
 * entitlements:  &lt;entitlementsResponse&gt;&lt;ticket&gt;..&lt;/ticket&gt;&lt;isLoggedIn&gt;..&lt;/isLoggedIn&gt;
 *                  &lt;entitlements&gt;&lt;entitlement&gt;&lt;productId&gt;..&lt;/productId&gt;&lt;type&gt;..&lt;/type&gt;
 *                    &lt;subscriberId&gt;..&lt;/subscriberId&gt;&lt;subscriberType&gt;..&lt;/subscriberType&gt;&lt;/entitlement&gt;...
 *                  &lt;/entitlements&gt;&lt;/entitlementsResponse&gt;
 * error:         &lt;error&gt;&lt;code&gt;NOT_FOUND&lt;/code&gt;&lt;message&gt;..&lt;/message&gt;&lt;/error&gt;
 * </pre>
 * Error codes of the server and the EntitlementException codes they give: INVALID_PURCHASE 100,
 * PUBLICATION_CONFIGURATION 103, NOT_FOUND 25, any other 26 (an unsuccessful response).
 */
public class EntitlementXmlParser {

    //
    // Constants
    //

    private static final String TICKET_RESPONSE_TAG = "ticketResponse";
    /**
     * These names are matched against element names case-sensitively, and a root that differs
     * fails the require check in createParser.
     */
    private static final String ENTITLEMENTS_RESPONSE_TAG = "entitlementsResponse";
    private static final String TICKET_TAG = "ticket";
    private static final String IS_LOGGED_IN_TAG = "isLoggedIn";
    private static final String ENTITLEMENTS_TAG = "entitlements";
    private static final String ENTITLEMENT_TAG = "entitlement";
    private static final String ERROR_TAG = "error";
    private static final String CODE_TAG = "code";
    private static final String MESSAGE_TAG = "message";

    /**
     * Codes are compared exactly, so a code in another case falls through to the catch-all value
     * in getErrorCode.
     */
    private static final String INVALID_PURCHASE = "INVALID_PURCHASE";
    private static final String PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
    private static final String NOT_FOUND = "NOT_FOUND";

    //
    // Constructors
    //

    @Inject
    public EntitlementXmlParser() {}

    //
    // Public Methods
    //

    /**
     * Reads a ticket response.
     * @param stream The body of a successful response.
     * @return the ticket and sign-in state; the ticket is null when the response names none.
     * @throws EntitlementParserException if the body is not a ticket response.
     */
    public TicketResponse parseTicketResponse(InputStream stream) throws EntitlementParserException {
        TicketResponse ticketResponse = new TicketResponse();
        try {
            // After createParser the parser is on the ticketResponse start tag. The loop ends on
            // that element's end tag, and unknown children are skipped whole.
            XmlPullParser parser = createParser(stream, TICKET_RESPONSE_TAG);
            while(parser.nextTag() == XmlPullParser.START_TAG) {
                // readTicketValue returns false only when it has not moved the parser, so skipTag
                // starts from that child's start tag, as it requires.
                if(!readTicketValue(parser, ticketResponse)) {
                    skipTag(parser);
                }
            }
        } catch(XmlPullParserException ex) {
            throw new EntitlementParserException(ex);
        } catch(IOException ex) {
            throw new EntitlementParserException(ex);
        } finally {
            close(stream);
        }
        return ticketResponse;
    }

    /**
     * Reads an entitlements response.
     * @param stream The body of a successful response.
     * @return the entitlements, and the ticket state sent with them.
     * @throws EntitlementParserException if the body is not an entitlements response.
     */
    public EntitlementsResponse parseEntitlementsResponse(InputStream stream) throws EntitlementParserException {
        EntitlementsResponse entitlementsResponse = new EntitlementsResponse();
        try {
            XmlPullParser parser = createParser(stream, ENTITLEMENTS_RESPONSE_TAG);
            while(parser.nextTag() == XmlPullParser.START_TAG) {
                // The inner loop stays inside the entitlements element until its end tag, so the
                // ticket and isLoggedIn elements may come before or after the list.
                if(ENTITLEMENTS_TAG.equals(parser.getName())) {
                    while(parser.nextTag() == XmlPullParser.START_TAG) {
                        if(ENTITLEMENT_TAG.equals(parser.getName())) {
                            // Each entitlement is appended in document order, and duplicates are
                            // kept.
                            entitlementsResponse.entitlements.add(readEntitlement(parser));
                        } else {
                            skipTag(parser);
                        }
                    }
                } else if(!readTicketValue(parser, entitlementsResponse.ticketResponse)) {
                    skipTag(parser);
                }
            }
        } catch(XmlPullParserException ex) {
            throw new EntitlementParserException(ex);
        } catch(IOException ex) {
            throw new EntitlementParserException(ex);
        } finally {
            close(stream);
        }
        return entitlementsResponse;
    }

    /**
     * Throws the error of an unsuccessful ticket request (device registration, sign-in, logout).
     * @param stream The error body, may be null.
     * @throws EntitlementException always, when the body is an error.
     * @throws EntitlementParserException if the body is missing or not an error.
     */
    public void throwTicketParseError(InputStream stream) throws EntitlementException, EntitlementParserException {
        // parseError throws EntitlementParserException for a missing or malformed body. Otherwise
        // it returns the code and the message, so reaching the next line means the body was a
        // well-formed error, and that error is always thrown.
        String[] error = parseError(stream);
        throw new EntitlementException(getErrorCode(error[0]), error[1], false);
    }

    /**
     * Throws the error of an unsuccessful receipt registration.
     * @param stream The error body, may be null.
     * @throws EntitlementException always, when the body is an error.
     * @throws EntitlementParserException if the body is missing or not an error.
     */
    public void throwReceiptRegistrationError(InputStream stream) throws EntitlementException, EntitlementParserException {
        // The body is mapped to the same EntitlementException as in throwTicketParseError.
        String[] error = parseError(stream);
        throw new EntitlementException(getErrorCode(error[0]), error[1], false);
    }

    /**
     * Throws the error of an unsuccessful entitlements request.
     * @param stream The error body, may be null.
     * @throws EntitlementsRetrievalException always, when the body is an error.
     * @throws EntitlementParserException if the body is missing or not an error.
     */
    public void throwEntitlementsRetrievalError(InputStream stream) throws EntitlementsRetrievalException, EntitlementParserException {
        // The code and message are built the same way as in the other throw methods but are
        // wrapped in an EntitlementsRetrievalException.
        String[] error = parseError(stream);
        throw new EntitlementsRetrievalException(getErrorCode(error[0]), error[1], null);
    }

    //
    // Private Methods
    //

    /**
     * @return the code and the message of an error body, each "" when the error leaves it out.
     */
    private String[] parseError(InputStream stream) throws EntitlementParserException {
        // A missing body is wrapped in an IOException so that callers see the same
        // EntitlementParserException as for an unreadable body.
        if(stream == null) {
            throw new EntitlementParserException(new IOException("The error response has no body"));
        }
        // Both values start as empty strings, so a missing code or message never becomes null; a
        // missing code then maps to 26.
        String[] error = {"", ""};
        try {
            XmlPullParser parser = createParser(stream, ERROR_TAG);
            while(parser.nextTag() == XmlPullParser.START_TAG) {
                if(CODE_TAG.equals(parser.getName())) {
                    // Index 0 holds the code and index 1 the message. If an element is repeated,
                    // the later one overwrites the earlier.
                    error[0] = parser.nextText().trim();
                } else if(MESSAGE_TAG.equals(parser.getName())) {
                    error[1] = parser.nextText().trim();
                } else {
                    skipTag(parser);
                }
            }
        } catch(XmlPullParserException ex) {
            throw new EntitlementParserException(ex);
        } catch(IOException ex) {
            throw new EntitlementParserException(ex);
        } finally {
            close(stream);
        }
        return error;
    }

    private int getErrorCode(String serverCode) {
        // For example, "NOT_FOUND" gives 25, while "not_found", "" or any code not listed here
        // gives 26.
        if(INVALID_PURCHASE.equals(serverCode)) {
            return 100;
        } else if(PUBLICATION_CONFIGURATION.equals(serverCode)) {
            return 103;
        } else if(NOT_FOUND.equals(serverCode)) {
            return 25;
        }
        return 26;
    }

    /**
     * Reads the ticket or isLoggedIn element the parser is on.
     * @return false if the element is neither, leaving the parser on its start tag.
     */
    private boolean readTicketValue(XmlPullParser parser, TicketResponse ticketResponse) throws XmlPullParserException, IOException {
        if(TICKET_TAG.equals(parser.getName())) {
            // An empty or whitespace-only ticket is stored as null, so callers can tell there is
            // no ticket by checking for null alone.
            String ticket = parser.nextText().trim();
            ticketResponse.ticket = ticket.isEmpty() ? null : ticket;
            return true;
        } else if(IS_LOGGED_IN_TAG.equals(parser.getName())) {
            // Only an exact "true" after trimming counts as signed in. "TRUE", "1" or empty text
            // count as signed out and are never treated as an error.
            ticketResponse.isLoggedIn = "true".equals(parser.nextText().trim());
            return true;
        }
        return false;
    }

    private Entitlement readEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
        Entitlement entitlement = new Entitlement();
        // The loop ends on the entitlement's end tag. Each known child is read as trimmed text,
        // and unknown children, nested elements included, are skipped.
        while(parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if("productId".equals(name)) {
                entitlement.productId = parser.nextText().trim();
            } else if("type".equals(name)) {
                entitlement.type = parser.nextText().trim();
            } else if("subscriberId".equals(name)) {
                entitlement.subscriberId = parser.nextText().trim();
            } else if("subscriberType".equals(name)) {
                entitlement.subscriberType = parser.nextText().trim();
            } else {
                skipTag(parser);
            }
        }
        return entitlement;
    }

    /**
     * Builds a parser on the stream and moves it onto the root element, which must be rootTag.
     */
    private XmlPullParser createParser(InputStream stream, String rootTag) throws XmlPullParserException, IOException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        // A null encoding lets the parser work out the encoding from the stream itself.
        parser.setInput(stream, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, rootTag);
        return parser;
    }

    /**
     * Skips the element the parser is on, with everything in it; the parser is left on its end tag.
     */
    private void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // depth counts the open elements, starting at 1 for the element being skipped. For a
        // element a holding an empty b, it goes 2, 1, 0, and the loop stops on a's end tag.
        int depth = 1;
        while(depth > 0) {
            int event = parser.next();
            if(event == XmlPullParser.START_TAG) {
                depth++;
            } else if(event == XmlPullParser.END_TAG) {
                depth--;
            } else if(event == XmlPullParser.END_DOCUMENT) {
                // Reaching the end of the document inside the element is reported as a parse error
                // rather than returned as a completed skip.
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }

    private void close(InputStream stream) {
        if(stream != null) {
            try {
                // A failure on close is ignored, because by then the body has been read or a parse
                // error is already being thrown.
                stream.close();
            } catch(IOException ex) {
                // nothing to do in this case
            }
        }
    }
}
