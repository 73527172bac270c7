// Stand-in for the fulfillment (distribution) server and the entitlement server of the app, which
// cannot be had: one small HTTP server on loopback that answers the paths DistributionService and
// EntitlementService build, from the sample library of a content folder (stubs/content). It grants
// free folios only: every paid folio is refused, receipts are refused (billing answers unpaid) and
// sign-in grants no paid product.
package com.valnezo.cosmicoriginsandroid.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The stand-in server. Paths (all under http://localhost:PORT):
 * <pre>
 * /fulfillment/issues                                           GET  issue list (If-Modified-Since honoured: 304)
 * /fulfillment/issues/ID/libraryPreview/ORIENTATION/VERSION     GET  cover preview PNG
 * /fulfillment/issues/ID/VERSION/articles/metadata              GET  issue metadata: sections, articles with MD5 and size
 * /fulfillment/issues/ID/articles/ARTICLE/VERSION               GET  article zip (application/vnd.adobe.article+zip, Range)
 * /fulfillment/issues/ID/catalog/v2/VERSION                     POST entitlement check: broker=noChargeStore grants a free folio
 * /fulfillment/issues/ID/issueDownloadComplete?nonce=N          GET  takes back a nonce the entitlement check handed out
 * /fulfillment/verifyPurchaseAllowed?accountId=A                GET  download allowed for the account
 * /fulfillment/signInWithCredentials                            POST sign-in of the fulfillment server (returns a ticket)
 * /entitlement/ticket                                           GET  anonymous ticket
 * /entitlement/integrators/I/accounts/A/tickets?ticket=T        POST sign-in (emailAddress, password)
 * /entitlement/user/logout?ticket=T                             POST logout
 * /entitlement/accounts/A?ticket=T                              POST entitlements of the ticket (productId...)
 * /entitlement/accounts/A/issues/P/receipt, /accounts/A/receipt POST receipt registration: always refused
 * /site/NAME                                                    GET  the pages of content/site (privacy policy, sign-in links)
 * </pre>
 * Response bodies are the XML that DistributionXmlParser and EntitlementXmlParser read; errors are
 * &lt;error&gt;&lt;code&gt;..&lt;/code&gt;&lt;message&gt;..&lt;/message&gt;&lt;/error&gt; with codes NOT_FOUND (404),
 * INVALID_CREDENTIALS and INVALID_TICKET (401), NOT_ENTITLED, INVALID_PURCHASE and INVALID_NONCE
 * (403).
 * <p>
 * Tests start it on the settings' port, so that the app reaches it:
 * {@code new StubServer(StubServer.CONTENT_DIR, StubServer.settingsPort())}, then start() and stop().
 */
public class StubServer {
    /** The sample library, relative to the project root. */
    public static final File CONTENT_DIR = new File("stubs/content");
    /** The app's settings, whose endpoints name the port, relative to the project root. */
    public static final File SETTINGS_FILE = new File("src/main/res/raw/application_settings.xml");

    public static final String FULFILLMENT_PATH = "/fulfillment";
    public static final String ENTITLEMENT_PATH = "/entitlement";
    public static final String SITE_PATH = "/site";

    private static final String XML_TYPE = "application/xml; charset=utf-8";
    private static final String ARTICLE_TYPE = "application/vnd.adobe.article+zip";
    private static final String NO_CHARGE_STORE = "noChargeStore";
    private static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    /** Each folio has one preview, never replaced, so its version stays 1. */
    private static final int PREVIEW_VERSION = 1;

    /** The issue.properties values the issue list carries as they are, in this order. */
    private static final List<String> ISSUE_VALUES = Arrays.asList("productId", "magazineTitle", "folioNumber",
            "description", "formatVersion", "targetViewerVersion", "date", "coverDate", "orientation",
            "targetDimensions", "isRightBinding");

    /**
     * One answer: status, content type (null for no body) and body.
     */
    private static class Response {
        int status;
        String contentType;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<String, String>();
        /** When set, a Range request gets the asked part of the body. */
        boolean rangeable;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final SampleLibrary _library;
    private final int _requestedPort;
    private HttpServer _server;
    private ExecutorService _executor;

    /** Every ticket handed out, with the email signed in with it ("" for an anonymous ticket). */
    private final Map<String, String> _tickets = new ConcurrentHashMap<String, String>();
    /** The download complete nonces handed out and not yet taken back, with their folio id. */
    private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();
    /** The status of the last issue list answered (e.g. 200, or 304 when unchanged); 0 before any. */
    private volatile int _lastIssueListStatus = 0;

    /**
     * @param contentDir the sample library (see its README.md)
     * @param port the loopback port to listen on; 0 for any free port
     */
    public StubServer(File contentDir, int port) {
        _library = new SampleLibrary(contentDir);
        _requestedPort = port;
    }

    /**
     * Starts the server alone on the port the settings name, serving stubs/content; run it from
     * the project root.
     */
    public static void main(String[] args) throws Exception {
        final StubServer server = new StubServer(CONTENT_DIR, settingsPort());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("Stand-in server on http://localhost:" + server.getPort() + " serving "
                + CONTENT_DIR.getAbsolutePath());
    }

    /**
     * @return the port of the EntitlementOrigin endpoint of the app's settings (the fulfillment
     *         endpoints name the same one)
     */
    public static int settingsPort() throws Exception {
        String origin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SETTINGS_FILE)
                .getElementsByTagName("EntitlementOrigin").item(0).getTextContent().trim();
        return new URL(origin).getPort();
    }

    public synchronized void start() throws IOException {
        if (_server != null) {
            return;
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _requestedPort), 0);
        _executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        _server.setExecutor(_executor);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.this.handle(exchange);
            }
        });
        _server.start();
    }

    public synchronized void stop() {
        if (_server != null) {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
            _executor = null;
        }
    }

    /**
     * @return the port listened on, or -1 when stopped
     */
    public synchronized int getPort() {
        return _server != null ? _server.getAddress().getPort() : -1;
    }

    /**
     * @return the status of the last issue list answered, 0 before any; lets tests see a 304
     */
    public int getLastIssueListStatus() {
        return _lastIssueListStatus;
    }

    /**
     * @return the base URL of the server, e.g. http://localhost:38421
     */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    //
    // Dispatch
    //

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Response response;
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, List<String>> params = parseParams(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    for (Map.Entry<String, List<String>> entry : parseParams(readBody(exchange)).entrySet()) {
                        if (!params.containsKey(entry.getKey())) {
                            params.put(entry.getKey(), new ArrayList<String>());
                        }
                        params.get(entry.getKey()).addAll(entry.getValue());
                    }
                }
                if (path.startsWith(FULFILLMENT_PATH + "/")) {
                    response = fulfillment(segments(path.substring(FULFILLMENT_PATH.length())), params, exchange);
                } else if (path.startsWith(ENTITLEMENT_PATH + "/")) {
                    response = entitlement(segments(path.substring(ENTITLEMENT_PATH.length())), params);
                } else if (path.startsWith(SITE_PATH + "/")) {
                    response = site(path.substring(SITE_PATH.length() + 1));
                } else {
                    response = notFound();
                }
            } catch (Exception e) {
                response = error(500, "SERVER_ERROR", String.valueOf(e));
            }
            send(exchange, response);
        } finally {
            exchange.close();
        }
    }

    private Response fulfillment(String[] s, Map<String, List<String>> params, HttpExchange exchange) throws IOException {
        if (s.length == 1 && s[0].equals("issues")) {
            Response response = issueList(params, exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            _lastIssueListStatus = response.status;
            return response;
        } else if (s.length == 1 && s[0].equals("verifyPurchaseAllowed")) {
            return verifyPurchaseAllowed(params);
        } else if (s.length == 1 && s[0].equals("signInWithCredentials")) {
            return fulfillmentSignIn(params);
        } else if (s.length >= 3 && s[0].equals("issues")) {
            SampleLibrary.Issue issue = _library.getIssue(s[1]);
            if (issue == null) {
                return notFound();
            } else if (s.length == 5 && s[2].equals("libraryPreview")) {
                return preview(issue, s[3], s[4]);
            } else if (s.length == 5 && s[3].equals("articles") && s[4].equals("metadata")) {
                return metadata(issue, s[2]);
            } else if (s.length == 5 && s[2].equals("articles")) {
                return article(issue, s[3], s[4]);
            } else if (s.length == 5 && s[2].equals("catalog") && s[3].equals("v2")) {
                return verifyEntitlement(issue, s[4], params);
            } else if (s.length == 3 && s[2].equals("issueDownloadComplete")) {
                return downloadComplete(issue, params);
            }
        }
        return notFound();
    }

    private Response entitlement(String[] s, Map<String, List<String>> params) throws IOException {
        SampleLibrary.Account account = _library.getAccount();
        if (s.length == 1 && s[0].equals("ticket")) {
            return ticketResponse(newTicket(""), false);
        } else if (s.length == 5 && s[0].equals("integrators") && s[2].equals("accounts") && s[4].equals("tickets")) {
            if (!s[1].equals(account.integratorId) || !s[3].equals(account.accountId)) {
                return notFound();
            }
            return signIn(account, params);
        } else if (s.length == 2 && s[0].equals("user") && s[1].equals("logout")) {
            String ticket = param(params, "ticket");
            if (ticket != null) {
                _tickets.remove(ticket);
            }
            return ticketResponse(newTicket(""), false);
        } else if (s.length >= 2 && s[0].equals("accounts")) {
            if (!s[1].equals(account.accountId)) {
                return notFound();
            } else if (s.length == 2) {
                return entitlements(params);
            } else if ((s.length == 3 && s[2].equals("receipt"))
                    || (s.length == 5 && s[2].equals("issues") && s[4].equals("receipt"))) {
                // The billing stand-in answers unpaid, so no receipt is ever a valid purchase.
                return error(403, "INVALID_PURCHASE", "The store reports no payment for this receipt.");
            }
        }
        return notFound();
    }

    //
    // Fulfillment
    //

    private Response issueList(Map<String, List<String>> params, String ifModifiedSince) throws IOException {
        if (!_library.getAccount().accountId.equals(param(params, "accountId"))) {
            return notFound();
        }
        long lastModified = _library.getLastModified(_library.getContentDir());
        Date since = parseHttpDate(ifModifiedSince);
        if (since != null && lastModified <= since.getTime()) {
            Response response = new Response(304, null, null);
            response.headers.put("Last-Modified", formatDate(HTTP_DATE, lastModified));
            return response;
        }

        String magazineTitle = param(params, "magazineTitle");
        String targetDimension = param(params, "targetDimension");
        List<String> dimensions = targetDimension == null || targetDimension.equals("all")
                ? null : Arrays.asList(targetDimension.split(","));

        StringBuilder xml = new StringBuilder("<issues>");
        for (SampleLibrary.Issue issue : _library.getIssues()) {
            if (magazineTitle != null && !magazineTitle.equals(issue.values.getProperty("magazineTitle"))) {
                continue;
            }
            if (dimensions != null && !dimensions.contains(issue.values.getProperty("targetDimensions", "").trim())) {
                continue;
            }
            xml.append("<issue>");
            element(xml, "id", issue.id);
            element(xml, "issueId", issue.values.getProperty("issueId", issue.id).trim());
            element(xml, "serverVersion", String.valueOf(issue.serverVersion));
            element(xml, "isFree", String.valueOf(issue.isFree));
            for (String name : ISSUE_VALUES) {
                if (issue.values.getProperty(name) != null) {
                    element(xml, name, issue.values.getProperty(name).trim());
                }
            }
            element(xml, "lastUpdated", formatDate(ISO_DATE, _library.getLastModified(issue.folder)));
            element(xml, "hasSections", "false");
            if (issue.getPreview() != null) {
                element(xml, "landscapePreviewVersion", String.valueOf(PREVIEW_VERSION));
                element(xml, "portraitPreviewVersion", String.valueOf(PREVIEW_VERSION));
            }
            element(xml, "downloadSize", String.valueOf(_library.getDownloadSize(issue)));
            xml.append("</issue>");
        }
        xml.append("</issues>");
        Response response = xml(200, xml);
        response.headers.put("Last-Modified", formatDate(HTTP_DATE, lastModified));
        return response;
    }

    private Response preview(SampleLibrary.Issue issue, String orientation, String version) throws IOException {
        File preview = issue.getPreview();
        if (preview == null || !String.valueOf(PREVIEW_VERSION).equals(version)
                || !(orientation.equalsIgnoreCase("portrait") || orientation.equalsIgnoreCase("landscape"))) {
            return notFound();
        }
        return new Response(200, "image/png", Files.readAllBytes(preview.toPath()));
    }

    private Response metadata(SampleLibrary.Issue issue, String version) throws IOException {
        if (!String.valueOf(issue.serverVersion).equals(version)) {
            return notFound();
        }
        StringBuilder xml = new StringBuilder("<issue>");
        element(xml, "id", issue.id);
        element(xml, "serverVersion", String.valueOf(issue.serverVersion));
        element(xml, "downloadSize", String.valueOf(_library.getDownloadSize(issue)));
        element(xml, "hasSections", "false");
        // Every article is in the default section, which has the empty name.
        xml.append("<sections><section>");
        element(xml, "name", "");
        element(xml, "serverVersion", String.valueOf(issue.serverVersion));
        xml.append("</section></sections><articles>");
        for (int i = 0; i < issue.articleIds.size(); i++) {
            String articleId = issue.articleIds.get(i);
            SampleLibrary.ArticleZip zip = _library.zipArticle(issue, articleId);
            xml.append("<article>");
            element(xml, "id", articleId);
            element(xml, "serverVersion", String.valueOf(issue.serverVersion));
            element(xml, "index", String.valueOf(i));
            element(xml, "section", "");
            element(xml, "orientations", issue.values.getProperty("orientation", "BOTH").trim());
            element(xml, "md5", zip.md5);
            element(xml, "downloadSize", String.valueOf(zip.bytes.length));
            element(xml, "uncompressedSize", String.valueOf(zip.uncompressedSize));
            xml.append("</article>");
        }
        xml.append("</articles></issue>");
        return xml(200, xml);
    }

    private Response article(SampleLibrary.Issue issue, String articleId, String version) throws IOException {
        SampleLibrary.ArticleZip zip = _library.zipArticle(issue, articleId);
        if (zip == null || !String.valueOf(issue.serverVersion).equals(version)) {
            return notFound();
        }
        Response response = new Response(200, ARTICLE_TYPE, zip.bytes);
        response.rangeable = true;
        return response;
    }

    private Response verifyEntitlement(SampleLibrary.Issue issue, String version, Map<String, List<String>> params)
            throws IOException {
        if (!String.valueOf(issue.serverVersion).equals(version)) {
            return notFound();
        }
        // Only the no-charge broker grants, and only a free folio; a ticket grants nothing, since
        // no paid product is ever granted here.
        if (!issue.isFree || !NO_CHARGE_STORE.equals(param(params, "broker"))) {
            return error(403, "NOT_ENTITLED", "No entitlement to " + issue.id + ".");
        }
        String nonce = UUID.randomUUID().toString();
        _nonces.put(nonce, issue.id);
        StringBuilder xml = new StringBuilder("<entitlement><issue>");
        element(xml, "id", issue.id);
        element(xml, "serverVersion", String.valueOf(issue.serverVersion));
        element(xml, "downloadSize", String.valueOf(_library.getDownloadSize(issue)));
        xml.append("</issue>");
        element(xml, "downloadCompleteNonce", nonce);
        xml.append("</entitlement>");
        return xml(200, xml);
    }

    private Response downloadComplete(SampleLibrary.Issue issue, Map<String, List<String>> params) {
        String nonce = param(params, "nonce");
        if (nonce == null || !issue.id.equals(_nonces.get(nonce))) {
            return error(403, "INVALID_NONCE", "This nonce was not handed out for " + issue.id + ".");
        }
        _nonces.remove(nonce);
        return xml(200, new StringBuilder("<status>ok</status>"));
    }

    private Response verifyPurchaseAllowed(Map<String, List<String>> params) throws IOException {
        if (!_library.getAccount().accountId.equals(param(params, "accountId"))) {
            return notFound();
        }
        return xml(200, new StringBuilder("<status>ok</status>"));
    }

    private Response fulfillmentSignIn(Map<String, List<String>> params) throws IOException {
        SampleLibrary.Account account = _library.getAccount();
        if (!isAccount(account, params)) {
            return error(401, "INVALID_CREDENTIALS", "Unknown email address or wrong password.");
        }
        StringBuilder xml = new StringBuilder();
        element(xml, "ticket", newTicket(account.email));
        return xml(200, xml);
    }

    //
    // Entitlement
    //

    private Response signIn(SampleLibrary.Account account, Map<String, List<String>> params) {
        if (!isAccount(account, params)) {
            return error(401, "INVALID_CREDENTIALS", "Unknown email address or wrong password.");
        }
        String ticket = param(params, "ticket");
        if (ticket != null) {
            _tickets.remove(ticket);
        }
        return ticketResponse(newTicket(account.email), true);
    }

    private Response entitlements(Map<String, List<String>> params) {
        String ticket = param(params, "ticket");
        if (ticket == null) {
            return error(401, "INVALID_TICKET", "No ticket.");
        }
        // A ticket this server does not know (e.g. from before a restart) is taken as anonymous.
        String email = _tickets.get(ticket);
        if (email == null) {
            _tickets.put(ticket, "");
            email = "";
        }
        StringBuilder xml = new StringBuilder("<entitlementsResponse>");
        element(xml, "ticket", ticket);
        element(xml, "isLoggedIn", String.valueOf(!email.isEmpty()));
        // No product is ever granted here, so there is no entitlement to list.
        xml.append("<entitlements/></entitlementsResponse>");
        return xml(200, xml);
    }

    private Response ticketResponse(String ticket, boolean isLoggedIn) {
        StringBuilder xml = new StringBuilder("<ticketResponse>");
        element(xml, "ticket", ticket);
        element(xml, "isLoggedIn", String.valueOf(isLoggedIn));
        xml.append("</ticketResponse>");
        return xml(200, xml);
    }

    private String newTicket(String email) {
        String ticket = UUID.randomUUID().toString();
        _tickets.put(ticket, email);
        return ticket;
    }

    private static boolean isAccount(SampleLibrary.Account account, Map<String, List<String>> params) {
        return account.email != null && account.email.equalsIgnoreCase(param(params, "emailAddress"))
                && account.password != null && account.password.equals(param(params, "password"));
    }

    //
    // Site
    //

    private Response site(String name) throws IOException {
        File file = _library.getSiteFile(name);
        if (file == null) {
            return notFound();
        }
        return new Response(200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    //
    // HTTP and XML
    //

    private void send(HttpExchange exchange, Response response) throws IOException {
        byte[] body = response.body;
        int status = response.status;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (response.rangeable && status == 200 && range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            long start = Long.parseLong(bounds[0]);
            long end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Long.parseLong(bounds[1]), body.length - 1);
            if (start >= body.length || start > end) {
                response.headers.put("Content-Range", "bytes */" + body.length);
                status = 416;
                body = null;
            } else {
                response.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                status = 206;
                body = Arrays.copyOfRange(body, (int) start, (int) end + 1);
            }
        }
        if (response.rangeable) {
            response.headers.put("Accept-Ranges", "bytes");
        }
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Response xml(int status, StringBuilder xml) {
        try {
            return new Response(status, XML_TYPE, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response error(int status, String code, String message) {
        StringBuilder xml = new StringBuilder("<error>");
        element(xml, "code", code);
        element(xml, "message", message);
        xml.append("</error>");
        return xml(status, xml);
    }

    private static Response notFound() {
        return error(404, "NOT_FOUND", "Not found.");
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    private static String[] segments(String path) {
        List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        // A path ending in "/" (e.g. a preview with no version) has an empty last segment.
        if (path.endsWith("/")) {
            segments.add("");
        }
        return segments.toArray(new String[segments.size()]);
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }

    private static Map<String, List<String>> parseParams(String encoded) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(value);
        }
        return params;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private static String formatDate(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static Date parseHttpDate(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
