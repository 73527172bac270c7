package com.valnezo.cosmicoriginsandroid.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementException;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.MetadataRetrievalFailedException;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioPart;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.HttpUtils;
import com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * In charge of everything related to distribution
 */
@Singleton
public class DistributionService implements AuthenticationProvider {
    /**
     * Result of one issues request. descriptors is set only when the status is successful and
     * stays null otherwise. lastModified is the raw Last-Modified header, null when the server
     * omits it, and can be sent back as If-Modified-Since on the next call.
     */
    public static class GetFoliosResponse {
        public List<FolioDescriptor> descriptors;
        public int responseCode;
        public String lastModified;
    }

    protected static final String EMAIL_PARAM = "emailAddress";
    protected static final String PASSWORD_PARAM = "password";
    protected static final String NONCE_PARAM = "nonce";
    protected static final String TICKET_PARAM = "entitlementTicket";
    protected static final String BROKER_PARAM = "broker";
    private static final String BROKER_VALUE_NO_CHARGE_STORE = "noChargeStore";

    private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";

    private static final String ACCOUNT_ID_PARAM = "accountId";
    private static final String INCLUDE_DISABLED_PARAM = "includeDisabled";
    private static final String INCLUDE_TEST_PARAM = "includeTest";
    private static final String MAGAZINE_TITLE_PARAM = "magazineTitle";
    private static final String TARGET_DIMENSION_PARAM = "targetDimension";
    private static final String TARGET_DIMENSION_VALUE_ALL = "all";

    private static final String SESSION_ID_PARAM = "sessionId";
    private static final String CLIENT_VERSION_PARAM = "clientVersion";
    private static final String VIEWER_VERSION_PARAM = "viewerVersion";
    private static final String CLIENT_ID_PARAM = "clientId";
    private static final String CLIENT_OS_PARAM = "clientOs";

    /**
     * setTicket writes and getTicket reads this same file and key pair, so the two must change
     * together.
     */
    protected static final String DISTRIBUTION_PREFS = "DistributionPrefs";
    protected static final String DISTRIBUTION_TICKET = "distributionTicket";

    /**
     * Both values are milliseconds. The issues list may wait up to 120000 ms (two minutes) between
     * reads, while a preview only limits connecting, to 5000 ms (five seconds); preview reads get
     * no timeout here.
     */
    private static final int GET_FOLIOS_READ_TIMEOUT = 120000;
    private static final int GET_PREVIEW_TIMEOUT = 5000;

    @Inject ConfigService _configService;
    @Inject BitmapFactory _bitmapFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject EntitlementService _entitlementService;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    /**
     * Built on first use by getDebugParams, then shared by every request of this instance.
     */
    private List<NameValuePair> _debugParams = null;
    /**
     * This is an in-memory copy of the persisted ticket. Null means either not yet loaded or
     * logged out, so getTicket falls back to preferences.
     */
    private String _ticket = null;

    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;

    /**
     * @throws NullPointerException if the signal factory is null
     */
    @Inject
    public DistributionService(SignalFactory signalFactory) {
        // Created once and never reassigned, so getAuthenticationChangedSignal always returns this
        // instance and listeners stay attached across logins and logouts.
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    /**
     * Retrieves the titles of all folios available for the client device.
     *
     * @param lastModified null or previous value of the Last-Modified response header
     * @return a GetFoliosResponse object containing all titles of folios
     * available for the client device, respectively, and last modified value
     *
     */
    public GetFoliosResponse getFolios(final String lastModified) {
        return getFolios(lastModified, null, null, false, false);
    }

    /**
     * Retrieves the titles of all folios available for the client device.
     *
     * @param lastModified null or previous value of the Last-Modified response header
     * @param targetDimension dimension for the query, or null to retrieve folios with any dimension
     * @return a GetFoliosResponse object containing all titles of folios
     * available for the client device, respectively, and last modified value
     */
    public GetFoliosResponse getFolios(final String lastModified, final String targetDimension) {
        return getFolios(lastModified, null, targetDimension, false, false);
    }

    /**
     * Retrieves the titles of all folios available for the client device.
     *
     * @param lastModified not used; the request is sent without an If-Modified-Since header
     * @param magazineTitle magazine title for the query, or null to retrieve folios with any magazine title
     * @param targetDimension dimension for the query, or null to retrieve folios with any dimension
     * @return a GetFoliosResponse object containing all titles of folios
     * available for the client device, respectively, and last modified value
     */
    public GetFoliosResponse getFolios(final String lastModified, final String magazineTitle,
                                          final String targetDimension) {
        return getFolios(null, magazineTitle, targetDimension, false, false);
    }

    /**
     * Retrieves the titles of all folios available for the client device.
     *
     * @param lastModified null or previous value of the Last-Modified response header
     * @param magazineTitle magazine title for the query, or null to retrieve folios with any magazine title
     * @param targetDimension dimension for the query, or null to retrieve folios with any dimension
     * @param includeDisabled retrieve folios even if they are disabled
     * @param includeTest retrieve folios even if they are test issues
     * @return a GetFoliosResponse object (possibly containing a null descriptor list), or null
     * if no connection could be created
     */
    public GetFoliosResponse getFolios(final String lastModified, final String magazineTitle,
                                          final String targetDimension, boolean includeDisabled,
                                          boolean includeTest) {

        // Caller parameters are added in this order, and createQueryParams appends the debug
        // parameters after them. includeDisabled and includeTest are always sent as "true" or
        // "false".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, _configService.getString("AccountId")));
        params.add(new BasicNameValuePair(INCLUDE_DISABLED_PARAM, String.valueOf(includeDisabled)));
        params.add(new BasicNameValuePair(INCLUDE_TEST_PARAM, String.valueOf(includeTest)));
        if (magazineTitle != null) {
            params.add(new BasicNameValuePair(MAGAZINE_TITLE_PARAM, magazineTitle));
        }
        // if the targetDimension query param is not specified, default to "all"
        if (targetDimension != null) {
            params.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, targetDimension));
        } else {
            params.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, TARGET_DIMENSION_VALUE_ALL));
        }

        HttpURLConnection con = null;
        GetFoliosResponse toReturn = null;
        try {
            // Issue listing, previews, part downloads and metadata use the FulfillmentEdge
            // endpoint. Purchase checks, entitlement, download-complete and sign-in use
            // FulfillmentOrigin.
            con = _httpUtils.createConnection(getDomainPath(false) + "/issues",
                            createQueryParams(params));

            // A null connection skips the request entirely, and the method returns null.
            if (con != null) {
                con.setReadTimeout(GET_FOLIOS_READ_TIMEOUT);
                if (lastModified != null) {
                    con.setRequestProperty(HEADER_IF_MODIFIED_SINCE, lastModified);
                }
                con.connect();
                // From here on the response object exists. An IOException or parse failure after
                // this point returns it with whatever fields were already set and descriptors
                // null; a failure before this point returns null.
                toReturn = new GetFoliosResponse();
                toReturn.responseCode = con.getResponseCode();
                // Read regardless of status, so a caller can keep the latest header even when no
                // list is parsed.
                toReturn.lastModified = con.getHeaderField(HEADER_LAST_MODIFIED);
                if (HttpUtils.isHttpSuccessful(toReturn.responseCode)) {
                    toReturn.descriptors = DistributionXmlParser.parseFolioCollectionXml(con.getInputStream());
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while fetching issues list.");
        } catch (DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return toReturn;
    }

    /**
     * Retrieves the bitmap for the Zoom preview representation in the library view
     * of the folio represented by the folio param. Synchronous.
     *
     * @param folio The folio to get the Library preview version of
     * @param orientation The orientation in which to request the preview
     * @return the decoded preview bitmap, or null if unavailable
     * @throws InterruptedException if the thread is interrupted while the preview is being read
     */
    @SuppressWarnings("resource")
    public RefCountedBitmap getLibraryPreview(final Folio folio, final Orientation orientation)
                                                                    throws InterruptedException {
        RefCountedBitmap previewImage = null;
        // Stays empty when the requested orientation has no positive preview version, so the path
        // then ends in "/" with nothing after it.
        String version = "";
        if (orientation == Orientation.LANDSCAPE
                && folio.getLandscapePreviewVersion() > 0) {
            version = Integer.toString(folio.getLandscapePreviewVersion());
        } else if (orientation == Orientation.PORTRAIT
                && folio.getPortraitPreviewVersion() > 0) {
            version = Integer.toString(folio.getPortraitPreviewVersion());
        }

        // With no subpath, id "abc" and a portrait version of 4, this gives the edge, then
        // "/issues/abc/libraryPreview/", then the orientation's toString, then "/4".
        String path = getDomainPath(false) + getFolioPathPart(folio)
                + "/libraryPreview/" + orientation.toString() + "/" + version;
        HttpURLConnection con = null;
        try {
            con = _httpUtils.createConnection(path, getDebugParams());
            if (con != null) {
                con.setConnectTimeout(GET_PREVIEW_TIMEOUT);
                con.connect();
                // Any unsuccessful status returns null without reading the body; the finally still
                // disconnects.
                if (!HttpUtils.isHttpSuccessful(con.getResponseCode())) {
                    return null;
                }
                final byte[] buffer = new byte[8192]; //2^3 * 2^10, i.e. 8k
                // content length is -1 when the server does not send it
                final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(con.getContentLength(), 0));
                InputStream in = null;

                try {
                    in = con.getInputStream();
                    int bytesRead;
                    // Thread.interrupted() clears the interrupt flag, so the thrown
                    // InterruptedException is the only trace of the interrupt. It is checked after
                    // each chunk of up to 8192 bytes. It passes the IOException handler, while
                    // both finally blocks still close the stream and disconnect.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                    }
                    out.flush();
                    // out.size() equals the copied array's length, so the whole body is decoded.
                    previewImage = _bitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (final IOException e) {
                            //nothing to do in this case
                        }
                    }
                }
            }
        } catch (final IOException e) {
            // Logged at verbose level only; the method then returns null, as on other failures.
            DpsLog.v(DpsLogCategory.DISTRIBUTION, e, "Error while fetching library preview image.");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return previewImage;
    }

    /**
     * Asks the server whether a purchase download is allowed for the configured account. Synchronous.
     *
     * @return true if the server reports the download as allowed, false otherwise or on a
     * network error
     */
    public boolean verifyDownloadAllowed() {
        boolean toReturn = false;
        HttpURLConnection con = null;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, _configService.getString("AccountId")));
        String path = getDomainPath(true) + "/verifyPurchaseAllowed";

        try {
            con = _httpUtils.createConnection(path, createQueryParams(params));
            if (con != null) {
                con.connect();
                final int responseCode = con.getResponseCode();
                // A successful status still needs a positive parsed status body. Any other status
                // is logged with its error body and returns false.
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    toReturn = DistributionXmlParser.parseStatusResponse(con.getInputStream());
                } else {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION,
                            "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s",
                            path, params, responseCode, getStreamAsString(con.getErrorStream()));
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, params);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return toReturn;
    }

    /**
     * Asks the server to verify the entitlement for the given folio, sending the entitlement
     * ticket, or the no-charge broker for free folios. Synchronous.
     *
     * @param folio the FolioModel for which to verify entitlement.
     * @return an EntitlementVerificationResponse object with timestamp and expiration if available
     * null if there was a network error or the request is malformed
     * @throws IllegalArgumentException if folio is null or invalid, or neither free nor entitled
     */
    public EntitlementVerificationResponse verifyEntitlement(final Folio folio) {
        folioValidationEntitlement(folio);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Free folios send the no-charge broker and never the entitlement ticket. Paid folios send
        // the ticket from EntitlementService instead.
        if (folio.isFree()) {
            params.add(new BasicNameValuePair(BROKER_PARAM, BROKER_VALUE_NO_CHARGE_STORE));
        } else {
            params.add(new BasicNameValuePair(TICKET_PARAM, _entitlementService.getTicket()));
        }
        // With no subpath, id "abc" and server version 3, this gives the origin followed by
        // "/issues/abc/catalog/v2/3".
        String path = getDomainPath(true) + getFolioPathPart(folio) + "/catalog/v2/" + folio.getCurrentServerVersion();
        EntitlementVerificationResponse toReturn = null;
        HttpURLConnection con = null;

        try {
            // Debug parameters go in the query, while params are passed separately, with POST and
            // offset 0.
            con = _httpUtils.createConnection(path, getDebugParams(), params, "POST", 0L);
            if (con != null) {
                con.connect();
                final int responseCode = con.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    toReturn = DistributionXmlParser.parseEntitlementVerificationResponse(con.getInputStream());
                } else {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION,
                            "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s",
                            path, params, responseCode, getStreamAsString(con.getErrorStream()));
                }
            }
        } catch (final IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, params);
        } catch (final DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, params);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return toReturn;
    }

    /**
     * Retrieves an HttpURLConnection for use in downloading a specific Part.
     *
     * @param part The FolioPart for which to get the HttpURLConnection
     * @return the HttpURLConnection object for the download, if available
     * @throws IllegalArgumentException if part is null
     */
    public HttpURLConnection getConnectionForPartDownload(final FolioPart<?> part) {
        return getConnectionForPartDownload(part, 0L);
    }

    /**
     * Retrieves an HttpURLConnection for use in downloading a specific Part.
     *
     * @param part the FolioPart for which to get the HttpURLConnection
     * @param byteOffset the offset in bytes at which the download should start
     * @return the HttpURLConnection object for the download, if available
     * @throws IllegalArgumentException if part is null
     */
    public HttpURLConnection getConnectionForPartDownload(final FolioPart<?> part, final long byteOffset) {
        // Runs before the log line, which dereferences part.
        partValidationGeneral(part);
        DpsLog.d(DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d",
                    part.getId(), byteOffset, part.getDownloadSize());
        // With folio subpath "/s", folio id "abc", server id "p1" and part version 2, this gives
        // the edge followed by "/s/issues/abc/articles/p1/2".
        String path = getDomainPath(false) + getPartPathPart(part)
                        + "/" + part.getCurrentServerVersion();
        // Returned without connect or disconnect. The caller owns the connection and must
        // disconnect it. byteOffset is where the download starts; the one-argument overload passes
        // 0.
        return _httpUtils.createConnection(path, getDebugParams(), null, "GET", byteOffset);
    }

    /**
     * Retrieves a parsed FolioDescriptor from the server.
     *
     * @param folio The issue for which to get the metadata
     * @return a FolioDescriptor object, or null if the server gave no descriptor without
     * reporting an error
     * @throws MetadataRetrievalFailedException on network or server errors, or if the response
     * cannot be parsed
     * @throws IllegalArgumentException if folio is null
     */
    public FolioDescriptor retrieveMetadata(final Folio folio) throws MetadataRetrievalFailedException {
        FolioDescriptor toReturn = null;
        folioValidationGeneral(folio);

        // With no subpath, id "abc" and server version 3, this gives the edge followed by
        // "/issues/abc/3/articles/metadata".
        String path = getDomainPath(false) + getFolioPathPart(folio)
            + "/" + folio.getCurrentServerVersion()
            + "/articles/metadata";
        HttpURLConnection con = null;
        int responseCode;
        try {
            con = _httpUtils.createConnection(path, getDebugParams());
            // No connection could be opened: the same code as a network failure.
            if (con == null) {
                throw new MetadataRetrievalFailedException(12);
            }
            con.connect();
            responseCode = con.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode)) {
                toReturn = DistributionXmlParser.parseMetadataResponse(con.getInputStream());
                // The local folio id replaces whatever id the parser set.
                toReturn.id = folio.getId();
            }
        } catch (final IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new MetadataRetrievalFailedException(12);
        } catch (final DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new MetadataRetrievalFailedException(32);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // Reached only when the try completed, so responseCode is always assigned here. An error
        // status of HTTP_INTERNAL_ERROR (500) or above throws code 22. A lower error status throws
        // code 12, the same code as a network failure. A status that is neither success nor error
        // returns null.
        if (toReturn == null && HttpUtils.isHttpError(responseCode)) {
            if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new MetadataRetrievalFailedException(22);
            } else {
                throw new MetadataRetrievalFailedException(12);
            }
        }

        return toReturn;
    }

    /**
     * Indicates to the server that an issue was successfully downloaded.
     *
     * @return true if the server reports a successful status, false otherwise or on a
     * network error
     * @throws IllegalArgumentException if folio is null, or if nonce is null or empty.
     */
    public boolean sendDownloadComplete(final Folio folio, final String nonce) {
        boolean toReturn = false;
        folioValidationGeneral(folio);
        // Checked before any connection opens, so a null or empty nonce never reaches the server.
        if (nonce == null || nonce.length() < 1) {
            throw new IllegalArgumentException("nonce [" + nonce + "] is required and must be non-empty.");
        }
        HttpURLConnection con = null;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(NONCE_PARAM, nonce));

        try {
            String path = getDomainPath(true) + getFolioPathPart(folio) + "/issueDownloadComplete";
            con = _httpUtils.createConnection(path, createQueryParams(params));
            if (con != null) {
                con.connect();
                final int responseCode = con.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    toReturn = DistributionXmlParser.parseStatusResponse(con.getInputStream());
                } else {
                    DpsLog.i(DpsLogCategory.DISTRIBUTION, "Received unsuccessful response from Distribution Server. HTTP Status = %d", responseCode);
                }
            }
        } catch (final MalformedURLException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return toReturn;
    }

    /**
     * Synchronized so concurrent first calls build the list only once. The cached list is returned
     * directly, and createQueryParams may hand it out as-is, so callers must not modify it. Device
     * and build values are read once per instance and never refreshed.
     */
    private synchronized List<NameValuePair> getDebugParams() {
        if (_debugParams == null) {
            List<NameValuePair> debugParams = new ArrayList<NameValuePair>();
            debugParams.add(new BasicNameValuePair(SESSION_ID_PARAM, _deviceUtils.getDeviceId()));

            String clientVersion = _deviceUtils.getClientVersion();
            // An empty client version is sent as "android-dev-build"; "1.2" is sent as
            // "android-1.2".
            if (clientVersion.isEmpty()) {
                clientVersion = "dev-build";
            }
            debugParams.add(new BasicNameValuePair(CLIENT_VERSION_PARAM, "android-" + clientVersion));

            debugParams.add(new BasicNameValuePair(VIEWER_VERSION_PARAM, MainApplication.VIEWER_VERSION.toString()));

            // The two values are joined with a space. If both are blank the result is " ", which
            // trim turns into empty, so the fallback name is used.
            String clientId = Build.MANUFACTURER + " " + Build.MODEL;
            if (clientId.trim().isEmpty()) {
                clientId = "Unknown Android Device";
            }
            debugParams.add(new BasicNameValuePair(CLIENT_ID_PARAM, clientId));

            debugParams.add(new BasicNameValuePair(CLIENT_OS_PARAM, Build.VERSION.RELEASE));

            _debugParams = debugParams;
        }
        return _debugParams;
    }

    /**
     * With non-empty params, returns a new list of those params followed by the debug params,
     * leaving the cached list untouched. With null or empty params, returns the cached debug list
     * itself.
     */
    private List<NameValuePair> createQueryParams(List<NameValuePair> params) {
        List<NameValuePair> toReturn = null;
        if (params != null && !params.isEmpty()) {
            toReturn = new ArrayList<>();
            toReturn.addAll(params);
            toReturn.addAll(getDebugParams());
        } else {
            toReturn = getDebugParams();
        }
        return toReturn;
    }

    /**
     * Every folio request builds its path from the id and server version, so the id must be
     * non-empty and the version at least 1.
     */
    private void folioValidationGeneral(final Folio folio) {
        if (folio == null) {
            throw new IllegalArgumentException("a non-null Folio is required.");
        }
        if (Strings.isNullOrEmpty(folio.getId())
            || folio.getCurrentServerVersion() < 1) {
            throw new IllegalArgumentException("both id [" + folio.getId()
            + "] and currentServerVersion [" + folio.getCurrentServerVersion()
            + "] are required and must be valid.");
        }
    }

    private void partValidationGeneral(final FolioPart<?> part) {
        if (part == null) {
            throw new IllegalArgumentException("a non-null FolioPart is required");
        }
        if (Strings.isNullOrEmpty(part.getServerId())
            || part.getCurrentServerVersion() < 1) {
            throw new IllegalArgumentException("both serverId [" + part.getServerId()
            + "] and currentServerVersion [" + part.getCurrentServerVersion()
            + "] are required and must be valid.");
        }
    }

    /**
     * Paid folios also need an entitlement type; free folios pass without one.
     */
    private void folioValidationEntitlement(final Folio folio) {
        folioValidationGeneral(folio);
        if (Strings.isNullOrEmpty(folio.getEntitlementType()) && !folio.isFree()) {
            throw new IllegalArgumentException("an entitled folio is required");
        }
    }

    /**
     * A null subpath counts as empty. Subpath "/s" with id "abc" gives "/s/issues/abc"; with no
     * subpath it gives "/issues/abc".
     */
    private String getFolioPathPart(final Folio folio) {
        return (folio.getSubpath() != null ? folio.getSubpath() : "") + "/issues/" + folio.getId();
    }

    private String getPartPathPart(final FolioPart<?> part) {
         return getFolioPathPart(part.getFolio()) + "/articles/" + part.getServerId();
    }

    private String getDomainPath(final boolean fromOrigin) {
        String toReturn;
        if (fromOrigin) {
            toReturn = _configService.getString("Endpoints/FulfillmentOrigin");
        } else {
            toReturn = _configService.getString("Endpoints/FulfillmentEdge");
        }
        return toReturn;
    }

    /**
     * The "\\A" delimiter matches only the start of input, so next() returns the whole stream as
     * one token. A null or empty stream gives "". Closing the scanner also closes the stream.
     */
    private String getStreamAsString(InputStream stream) {
        if (stream == null) {
            return "";
        }
        Scanner scanner = new Scanner(stream, "UTF-8");
        scanner.useDelimiter("\\A");
        String toReturn = "";
        if (scanner.hasNext()) {
            toReturn = scanner.next();
        }
        scanner.close();
        return toReturn;
    }

    @Override
    public boolean isAuthenticated() {
        // Any non-empty ticket, in memory or persisted, counts; it is not checked with the server.
        return !Strings.isNullOrEmpty(getTicket());
    }

    @Override
    public void logout() {
        // Cleared before listeners hear false, so a listener calling isAuthenticated already sees
        // false.
        setTicket(null);
        _authenticationChangedSignal.dispatch(false);
    }

    /**
     * Retrieves the ticket for use in entitlement requests, by calling the authentication
     * endpoint of the distribution service. Synchronous.
     *
     * @return true if a ticket was received and stored, false if the response held no ticket
     */
    @Override
    public boolean authenticate(String username, String password) throws Exception {
        String toReturn = null;
        // Turns false only when a successful response carries no ticket; every other failure
        // throws instead.
        boolean success = true;
        HttpURLConnection con = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(EMAIL_PARAM, username));
        params.add(new BasicNameValuePair(PASSWORD_PARAM, password));

        try {
            // Failures in creating the connection (a null one too) or connecting are rethrown as
            // EntitlementException code 26, with the original exception, if any, as cause.
            con = _httpUtils.createConnection(getDomainPath(true) + "/signInWithCredentials",
                        getDebugParams(), params, "POST", 0L);
    	} catch (final Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
    		throw new EntitlementException(26, e.getMessage(), e, true);
    	}

        if (con != null) {
        	try {
        		con.connect();
        	} catch (final Exception e) {
        		DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        		throw new EntitlementException(26, e.getMessage(), e, true);
        	}
        } else {
        	throw new EntitlementException(26, "No connection could be opened", true);
        }

        try {
            // An IOException while reading the status or body here is not wrapped and propagates
            // as-is; the finally still disconnects.
            int responseCode = con.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode)) {
                toReturn = DistributionXmlParser.parseTicketResponse(con.getInputStream());
            } else {
                // A non-success status throws the same code 26 as a connection failure.
                throw new EntitlementException(26, "HTTP response code is NOT OK:" + con.getResponseCode(), true);
            }
            // Stored before listeners hear true, so isAuthenticated is already true inside a
            // listener. An empty ticket changes nothing and dispatches nothing.
            if (!Strings.isNullOrEmpty(toReturn)) {
                setTicket(toReturn);
                _authenticationChangedSignal.dispatch(true);
            } else {
                success = false;
            }
       } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return success;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Memory is updated first and apply() writes to disk asynchronously, so getTicket sees the new
     * value at once. On Android, putString with null removes the key, which is how logout clears
     * the stored ticket.
     */
    protected synchronized void setTicket(String ticket) {
        _ticket = ticket;
        SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences(DISTRIBUTION_PREFS,
                Context.MODE_PRIVATE).edit();
        editor.putString(DISTRIBUTION_TICKET, _ticket);
        editor.apply();
    }

    protected synchronized String getTicket() {
        // A null ticket is not cached, so after logout every call re-reads preferences until a
        // ticket is stored. Synchronized with setTicket, so a load cannot overwrite a concurrent
        // set.
        if (_ticket == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(DistributionService.DISTRIBUTION_PREFS,
                                        Context.MODE_PRIVATE);
            String ticket = prefs.getString(DistributionService.DISTRIBUTION_TICKET, null);
            _ticket = ticket;
        }
        return _ticket;
    }
}
