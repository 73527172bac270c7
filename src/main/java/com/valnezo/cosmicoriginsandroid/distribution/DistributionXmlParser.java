/*
 * Turns the fulfillment server's XML bodies into folio descriptors, a status flag or a ticket
 * string. Each public method builds a pull parser with createParser, which requires the expected
 * root element, and then walks the children with nextTag. An issue goes through readIssue, which
 * fills a FolioDescriptor through setIssueValue and hands nested sections and articles to
 * readSections and readArticles. Bad numbers, dates, versions, enum names and dimensions all
 * surface as DistributionParserException, as do XML and I/O errors. Every public method closes the
 * stream it was given, whether or not parsing succeeds.
 */
package com.valnezo.cosmicoriginsandroid.distribution;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.SectionDescriptor;
import com.valnezo.cosmicoriginsandroid.utils.PullParserFactory;
import com.valnezo.cosmicoriginsandroid.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the responses of the fulfillment server. Every value is an element whose text is the
 * value and whose name is the name of the descriptor field it fills; elements it does not know are
 * skipped, and a value that is absent stays null. The formats:
 * <pre>
 * issue list:   &lt;issues&gt;&lt;issue&gt;...&lt;/issue&gt;...&lt;/issues&gt;
 * an issue:     &lt;issue&gt;&lt;id&gt;issue-01&lt;/id&gt;&lt;serverVersion&gt;1&lt;/serverVersion&gt;...
 *                 [&lt;sections&gt;&lt;section&gt;&lt;name/&gt;&lt;serverVersion&gt;1&lt;/serverVersion&gt;&lt;/section&gt;...&lt;/sections&gt;]
 *                 [&lt;articles&gt;&lt;article&gt;&lt;id&gt;..&lt;/id&gt;&lt;serverVersion&gt;..&lt;/serverVersion&gt;&lt;index&gt;..&lt;/index&gt;
 *                   &lt;section/&gt;&lt;orientations&gt;BOTH&lt;/orientations&gt;&lt;md5&gt;..&lt;/md5&gt;&lt;downloadSize&gt;..&lt;/downloadSize&gt;
 *                   &lt;uncompressedSize&gt;..&lt;/uncompressedSize&gt;&lt;/article&gt;...&lt;/articles&gt;]&lt;/issue&gt;
 * metadata:     one &lt;issue&gt; with its sections and articles
 * entitlement:  &lt;entitlement&gt;&lt;issue&gt;...&lt;/issue&gt;&lt;downloadCompleteNonce&gt;..&lt;/downloadCompleteNonce&gt;&lt;/entitlement&gt;
 * status:       &lt;status&gt;ok&lt;/status&gt;
 * ticket:       &lt;ticket&gt;..&lt;/ticket&gt;
 * </pre>
 * Issue values: id, productId, issueId, magazineTitle, folioNumber, description, subpath, filter,
 * price (text); serverVersion, landscapePreviewVersion, portraitPreviewVersion (int); downloadSize
 * (long); isFree, isRightBinding, hasSections (true/false); date, coverDate, lastUpdated
 * (yyyy-MM-dd'T'HH:mm:ss'Z', UTC); formatVersion, targetViewerVersion (major.minor.patch);
 * orientation (a SupportedOrientations name); targetDimensions (wide x narrow, e.g. 1024x768).
 */
public class DistributionXmlParser {
    /**
     * Element names are compared with String.equals, so matching is case-sensitive, and a root
     * named "Issues" fails the require check in createParser.
     */
    private static final String ISSUES_TAG = "issues";
    private static final String ISSUE_TAG = "issue";
    private static final String SECTIONS_TAG = "sections";
    private static final String SECTION_TAG = "section";
    private static final String ARTICLES_TAG = "articles";
    private static final String ARTICLE_TAG = "article";
    private static final String ENTITLEMENT_TAG = "entitlement";
    private static final String NONCE_TAG = "downloadCompleteNonce";
    private static final String STATUS_TAG = "status";
    private static final String TICKET_TAG = "ticket";

    /**
     * The status text is trimmed before this comparison, so " ok " counts as success but "OK" does
     * not.
     */
    private static final String STATUS_OK = "ok";
    /**
     * The 'Z' is quoted, so it is matched as a literal letter and carries no zone; parseDate sets
     * UTC on the formatter to give it that meaning.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The class has only static methods, and the private constructor keeps it from being
     * instantiated.
     */
    private DistributionXmlParser() {
    }

    /**
     * Reads the issue list. Every descriptor has an id and target dimensions (an issue without
     * either makes the whole list unreadable), and isFree is never null: an issue that does not
     * say is taken as not free.
     */
    public static List<FolioDescriptor> parseFolioCollectionXml(final InputStream stream) throws DistributionParserException {
        final List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
        try {
            // After this call the parser sits on the issues start tag. Each nextTag below lands
            // either on a child's start tag or, at the end, on the closing issues tag, which stops
            // the loop.
            final XmlPullParser parser = createParser(stream, ISSUES_TAG);
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if (ISSUE_TAG.equals(parser.getName())) {
                    // readIssue returns with the parser on the issue's end tag, so the next
                    // nextTag moves on to the following sibling.
                    final FolioDescriptor descriptor = readIssue(parser);
                    // Any failure here aborts the whole list: the exception leaves the method, the
                    // finally block still closes the stream, and no partial list is returned.
                    requireId(descriptor);
                    if (descriptor.targetDimensions == null) {
                        throw new DistributionParserException("Issue " + descriptor.id + " has no targetDimensions");
                    }
                    // Only a missing isFree is given a default. A value that is present but
                    // unreadable, such as "yes", has already failed in parseBoolean.
                    if (descriptor.isFree == null) {
                        descriptor.isFree = false;
                    }
                    descriptors.add(descriptor);
                } else {
                    skipTag(parser);
                }
            }
        } catch (final XmlPullParserException e) {
            // Both XML and I/O failures are wrapped, so callers have to handle only one checked
            // exception type.
            throw new DistributionParserException(e);
        } catch (final IOException e) {
            throw new DistributionParserException(e);
        } finally {
            close(stream);
        }
        return descriptors;
    }

    /**
     * Reads the metadata of one issue: its values, sections and articles. Values it does not give
     * stay null, so Folio.updateWith keeps what the folio has.
     */
    public static FolioDescriptor parseMetadataResponse(final InputStream stream) throws DistributionParserException {
        try {
            // Here the issue is the root itself, so readIssue starts on it. No id or
            // targetDimensions check is made, and any field the body leaves out stays null.
            return readIssue(createParser(stream, ISSUE_TAG));
        } catch (final XmlPullParserException e) {
            throw new DistributionParserException(e);
        } catch (final IOException e) {
            throw new DistributionParserException(e);
        } finally {
            close(stream);
        }
    }

    /**
     * Reads a granted entitlement: the issue's values (with its id) and the nonce that the
     * download complete request must send back. Both are required.
     */
    public static EntitlementVerificationResponse parseEntitlementVerificationResponse(final InputStream stream)
            throws DistributionParserException {
        final EntitlementVerificationResponse response = new EntitlementVerificationResponse();
        try {
            final XmlPullParser parser = createParser(stream, ENTITLEMENT_TAG);
            // If the body holds more than one issue or nonce, the last one read wins, because each
            // assignment overwrites the one before.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if (ISSUE_TAG.equals(parser.getName())) {
                    response.folioDescriptor = readIssue(parser);
                } else if (NONCE_TAG.equals(parser.getName())) {
                    response.downloadCompleteNonce = parser.nextText().trim();
                } else {
                    skipTag(parser);
                }
            }
        } catch (final XmlPullParserException e) {
            throw new DistributionParserException(e);
        } catch (final IOException e) {
            throw new DistributionParserException(e);
        } finally {
            close(stream);
        }
        // These checks run after the finally block has closed the stream, since they need only the
        // values already parsed.
        if (response.folioDescriptor == null) {
            throw new DistributionParserException("The entitlement names no issue");
        }
        requireId(response.folioDescriptor);
        // An empty nonce element gives "" after trimming, and that is rejected just like a missing
        // nonce.
        if (response.downloadCompleteNonce == null || response.downloadCompleteNonce.isEmpty()) {
            throw new DistributionParserException("The entitlement has no download complete nonce");
        }
        return response;
    }

    /**
     * @return true only for a status of "ok"; any other status, or a body that is no status, is
     * false
     */
    public static boolean parseStatusResponse(final InputStream stream) throws IOException {
        try {
            // nextText needs a root that holds only text. A root with child elements, or a root
            // that is not status, raises XmlPullParserException, which is logged and reported as
            // false. IOException is not caught here and reaches the caller.
            return STATUS_OK.equals(createParser(stream, STATUS_TAG).nextText().trim());
        } catch (final XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unreadable status response.");
            return false;
        } finally {
            close(stream);
        }
    }

    /**
     * @return the ticket, empty when the server sent an empty one
     */
    public static String parseTicketResponse(final InputStream stream) throws DistributionParserException {
        try {
            // The ticket is only trimmed, so an empty ticket element yields "" rather than null;
            // the entitlement server's parser turns an empty ticket into null instead.
            return createParser(stream, TICKET_TAG).nextText().trim();
        } catch (final XmlPullParserException e) {
            throw new DistributionParserException(e);
        } catch (final IOException e) {
            throw new DistributionParserException(e);
        } finally {
            close(stream);
        }
    }

    /**
     * Builds a parser on the stream and moves it onto the root element, which must be rootTag.
     */
    private static XmlPullParser createParser(final InputStream stream, final String rootTag)
            throws XmlPullParserException, IOException {
        final XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        // A null encoding lets the parser work out the encoding from the stream itself.
        parser.setInput(stream, null);
        // nextTag moves past the document start to the first element. require then throws
        // XmlPullParserException if that element is not rootTag, so a body of the wrong kind fails
        // before any value is read.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, rootTag);
        return parser;
    }

    /**
     * Reads an issue element; the parser is left on its end tag.
     */
    private static FolioDescriptor readIssue(final XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        final FolioDescriptor descriptor = new FolioDescriptor();
        // The loop ends when nextTag reaches the issue's end tag. Sections and articles consume
        // their whole subtree; every other child is read as trimmed text.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            final String name = parser.getName();
            if (SECTIONS_TAG.equals(name)) {
                // Sections and articles are appended to lists that already exist on the new
                // descriptor, so a second sections element adds to the same list rather than
                // replacing it.
                readSections(parser, descriptor.sectionDescriptors);
            } else if (ARTICLES_TAG.equals(name)) {
                readArticles(parser, descriptor.articleDescriptors);
            } else {
                // nextText leaves the parser on the child's end tag. A name that setIssueValue
                // does not recognise is read and then dropped.
                setIssueValue(descriptor, name, parser.nextText().trim());
            }
        }
        return descriptor;
    }

    private static void setIssueValue(final FolioDescriptor descriptor, final String name, final String text)
            throws DistributionParserException {
        try {
            // A repeated element overwrites the earlier value. Empty text is stored as "" in the
            // text fields, but it fails for the numeric, boolean, date, version, orientation and
            // dimension fields.
            if ("id".equals(name)) {
                descriptor.id = text;
            } else if ("productId".equals(name)) {
                descriptor.productId = text;
            } else if ("issueId".equals(name)) {
                descriptor.issueId = text;
            } else if ("magazineTitle".equals(name)) {
                descriptor.magazineTitle = text;
            } else if ("folioNumber".equals(name)) {
                descriptor.folioNumber = text;
            } else if ("description".equals(name)) {
                descriptor.description = text;
            } else if ("subpath".equals(name)) {
                descriptor.subpath = text;
            } else if ("filter".equals(name)) {
                descriptor.filter = text;
            } else if ("price".equals(name)) {
                descriptor.price = text;
            } else if ("serverVersion".equals(name)) {
                descriptor.serverVersion = Integer.valueOf(text);
            } else if ("landscapePreviewVersion".equals(name)) {
                descriptor.landscapePreviewVersion = Integer.valueOf(text);
            } else if ("portraitPreviewVersion".equals(name)) {
                descriptor.portraitPreviewVersion = Integer.valueOf(text);
            } else if ("downloadSize".equals(name)) {
                descriptor.downloadSize = Long.valueOf(text);
            } else if ("isFree".equals(name)) {
                descriptor.isFree = parseBoolean(text);
            } else if ("isRightBinding".equals(name)) {
                descriptor.isRightBinding = parseBoolean(text);
            } else if ("hasSections".equals(name)) {
                descriptor.hasSections = parseBoolean(text);
            } else if ("date".equals(name)) {
                descriptor.date = parseDate(text);
            } else if ("coverDate".equals(name)) {
                descriptor.coverDate = parseDate(text);
            } else if ("lastUpdated".equals(name)) {
                descriptor.lastUpdated = parseDate(text);
            } else if ("formatVersion".equals(name)) {
                descriptor.formatVersion = parseVersion(text);
            } else if ("targetViewerVersion".equals(name)) {
                descriptor.targetViewerVersion = parseVersion(text);
            } else if ("orientation".equals(name)) {
                // valueOf needs the exact constant name, so an orientation written in lower case
                // is reported as a bad value.
                descriptor.orientation = SupportedOrientations.valueOf(text);
            } else if ("targetDimensions".equals(name)) {
                descriptor.targetDimensions = parseTargetDimension(text);
            }
        } catch (final IllegalArgumentException e) {
            // NumberFormatException too, and bad enum names or dimensions
            throw new DistributionParserException("Bad value [" + text + "] for " + name);
        }
    }

    private static void readSections(final XmlPullParser parser, final List<SectionDescriptor> sections)
            throws XmlPullParserException, IOException, DistributionParserException {
        // This loop walks the children of the sections element. Anything other than a section is
        // skipped whole, so the loop stays aligned and stops on the parent's end tag.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (!SECTION_TAG.equals(parser.getName())) {
                skipTag(parser);
                continue;
            }
            final SectionDescriptor section = new SectionDescriptor();
            // A section's children are read as text, and only name and serverVersion are kept.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                final String text = parser.nextText().trim();
                try {
                    if ("name".equals(name)) {
                        section.name = text;
                    } else if ("serverVersion".equals(name)) {
                        section.serverVersion = Integer.valueOf(text);
                    }
                } catch (final NumberFormatException e) {
                    // Integer.valueOf is the only conversion done here, so NumberFormatException
                    // is the only value failure that has to be turned into a
                    // DistributionParserException.
                    throw new DistributionParserException("Bad value [" + text + "] for section " + name);
                }
            }
            // A section must have a name. An empty name element gives "", which passes this check,
            // unlike the empty-id check on articles.
            if (section.name == null) {
                throw new DistributionParserException("A section has no name");
            }
            sections.add(section);
        }
    }

    private static void readArticles(final XmlPullParser parser, final List<ArticleDescriptor> articles)
            throws XmlPullParserException, IOException, DistributionParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (!ARTICLE_TAG.equals(parser.getName())) {
                skipTag(parser);
                continue;
            }
            final ArticleDescriptor article = new ArticleDescriptor();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                final String text = parser.nextText().trim();
                try {
                    if ("id".equals(name)) {
                        article.id = text;
                    } else if ("serverVersion".equals(name)) {
                        article.serverVersion = Integer.valueOf(text);
                    } else if ("index".equals(name)) {
                        article.index = Integer.valueOf(text);
                    } else if ("section".equals(name)) {
                        article.section = text;
                    } else if ("orientations".equals(name)) {
                        article.orientations = SupportedOrientations.valueOf(text);
                    } else if ("md5".equals(name)) {
                        article.md5 = text;
                    } else if ("downloadSize".equals(name)) {
                        article.downloadSize = Long.valueOf(text);
                    } else if ("uncompressedSize".equals(name)) {
                        article.uncompressedSize = Long.valueOf(text);
                    }
                } catch (final IllegalArgumentException e) {
                    // The catch takes IllegalArgumentException rather than only
                    // NumberFormatException, because SupportedOrientations.valueOf can also fail
                    // here.
                    throw new DistributionParserException("Bad value [" + text + "] for article " + name);
                }
            }
            // Apart from the id, which must be non-empty, an article's values are optional, and
            // this method leaves any absent ones untouched.
            if (article.id == null || article.id.isEmpty()) {
                throw new DistributionParserException("An article has no id");
            }
            articles.add(article);
        }
    }

    private static void requireId(final FolioDescriptor descriptor) throws DistributionParserException {
        // Both null and "" count as a missing id.
        if (descriptor.id == null || descriptor.id.isEmpty()) {
            throw new DistributionParserException("An issue has no id");
        }
    }

    /**
     * Parsing is strict: only an exact lower-case "true" or "false" is accepted. "TRUE" or "1"
     * throws, and setIssueValue reports that as a bad value.
     */
    private static Boolean parseBoolean(final String text) {
        if ("true".equals(text)) {
            return Boolean.TRUE;
        } else if ("false".equals(text)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException(text);
    }

    private static Date parseDate(final String text) {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads. Locale.US keeps parsing independent of the device's locale.
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (final ParseException e) {
            // The ParseException is rethrown as an unchecked exception so that setIssueValue's
            // single IllegalArgumentException catch covers dates too.
            throw new IllegalArgumentException(text);
        }
    }

    /**
     * "2.0.0" gives Version(2, 0, 0); missing parts count as 0, so "2" gives Version(2, 0, 0) too.
     */
    private static Version parseVersion(final String text) {
        final String[] parts = text.split("\\.");
        if (parts.length > 3) {
            throw new IllegalArgumentException(text);
        }
        final int[] numbers = new int[3];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }

    /**
     * "1024x768" gives wide edge 1024 and narrow edge 768.
     */
    private static TargetDimension parseTargetDimension(final String text) {
        // The split is only on a lower-case x. "1024X768" yields one part and is rejected, and so
        // does "1024x", because split drops the trailing empty string. The spaces in "1024 x 768"
        // are removed by trim, so that form is accepted.
        final String[] edges = text.split("x");
        if (edges.length != 2) {
            throw new IllegalArgumentException(text);
        }
        return new TargetDimension(Integer.parseInt(edges[0].trim()), Integer.parseInt(edges[1].trim()));
    }

    /**
     * Skips the element the parser is on, with everything in it; the parser is left on its end
     * tag.
     */
    private static void skipTag(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // depth counts the open elements, starting with the one the parser is on. For a element a
        // holding an empty b, it goes to 2 on b's start tag, back to 1 on b's end tag, and to 0 on
        // a's end tag, where the loop stops.
        int depth = 1;
        while (depth > 0) {
            final int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // Reaching the end of the document inside the element is reported as a parse error
                // rather than returned as a completed skip.
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }

    private static void close(final InputStream stream) {
        if (stream != null) {
            try {
                // A failure on close is ignored, because by then the data has been read or a parse
                // error is already being thrown.
                stream.close();
            } catch (final IOException e) {
                // nothing to do in this case
            }
        }
    }
}
