package com.valnezo.cosmicoriginsandroid.utils;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * HttpUtils is a class that performs HTTP-level operations. These operations include creating connections, encoding
 * data, and method/header constants.
 */
@Singleton
public class HttpUtils {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String GET_METHOD = "GET", POST_METHOD = "POST";
    public static final String CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String QUERY_DELIMITER = "?";
    /**
     * Timeouts are in milliseconds: 10 seconds to connect and 60 seconds to read.
     */
    protected static final int DEFAULT_CONNECT_TIMEOUT = 1000 * 10;
    protected static final int DEFAULT_READ_TIMEOUT = 1000 * 60;
    @Inject
    HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils() {

    }

    /**
     * True only for 2xx codes, 200 through 299. Redirects (3xx) count as neither success nor
     * error.
     */
    public static boolean isHttpSuccessful(int httpResponseCode) {
        return httpResponseCode >= HttpURLConnection.HTTP_OK
                && httpResponseCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    /**
     * Covers 400 through 599. Codes of 600 and above are not treated as errors.
     */
    public static boolean isHttpError(int httpResponseCode) {
        // Client (4xx) and server (5xx) errors
        return httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                && httpResponseCode < 600;
    }

    /**
     * Only 206 Partial Content counts. A 200 reply to a Range request means the full body was sent
     * from byte 0.
     */
    public static boolean canSupportRange(int httpResponseCode) {
        return httpResponseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Shorthand for a GET. The parameters go in as output parameters, and for GET those are merged
     * into the query string anyway.
     */
    public HttpURLConnection createConnection(String base, List<NameValuePair> parameters) throws IOException {
        return createConnection(base, null, parameters, GET_METHOD);
    }

    /**
     * Creates a connection based on the parameters provided. The same data represented by the parameters is used
     * differently based on what the HTTP method is supposed to be. If the method is POST, then the parameters are
     * encoded and written to the connection's output stream. If the method is anything else (GET, HEAD, etc.) then, the
     * data is encoded and appended to the url as a query string.
     *
     * @param baseUrl           The base URL for the connection to be created
     * @param queryParameters   The parameters to be used for the query string of this connection's URL
     * @param outputParameters  The parameters to be used in the data written to this connection
     * @param method            The HTTP method to be used for this connection
     * @return The created HTTP connection
     */
    public HttpURLConnection createConnection(
            String baseUrl, List<NameValuePair> queryParameters, List<NameValuePair> outputParameters, String method) {
        return createConnection(baseUrl, queryParameters, outputParameters, method, 0L);
    }

    /**
     * Creates a given kind of connection based on the parameters provided.
     * @param baseUrl           The base URL for the connection to be created
     * @param queryParameters   The parameters to be used for the query string of this connection's URL
     * @param outputParameters  The parameters to be used in the data written to this connection
     * @param method            The HTTP method to be used for this connection
     * @param requestRangeStart The byte offset to request for a download
     * @return The created HTTP connection
     */
    public HttpURLConnection createConnection(
            String baseUrl,
            List<NameValuePair> queryParameters,
            List<NameValuePair> outputParameters,
            String method,
            long requestRangeStart) {
        String query;
        // The comparison is case-sensitive, so only the exact string "POST" uses the request body.
        // Any other method puts every parameter in the URL.
        if(!method.equals(POST_METHOD)) {
            // In the case of other methods like GET and HEAD, combine all parameters and add them to the url
            List<NameValuePair> combinedParameters = new ArrayList<>();
            // Output parameters come before query parameters. For example, output a=1 and query
            // b=2 give "a=1&b=2". Duplicate names are kept.
            if(outputParameters != null) { combinedParameters.addAll(outputParameters);}
            if(queryParameters != null) { combinedParameters.addAll(queryParameters);}
            query = encodeUrlParameters(combinedParameters);
        } else {
            // POST data is written to the body, so only the query parameters go into the url
            query = encodeUrlParameters(queryParameters);
        }
        String url = baseUrl + (query == null || query.isEmpty() ? "" : QUERY_DELIMITER + query);
        // If the factory returns null, no setup happens and null is returned to the caller.
        HttpURLConnection con = _httpFactory.createConnection(url);
        OutputStream output = null;
        if(con != null) {
            try {
                con.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                con.setReadTimeout(DEFAULT_READ_TIMEOUT);
                con.setRequestMethod(method);
                // Sent on every request, even when the start is 0 ("bytes=0-"), which asks for the
                // whole body. A server may then answer 206; see canSupportRange.
                con.addRequestProperty("Range", "bytes=" + requestRangeStart + "-");
                if(method.equals(POST_METHOD)) {
                    // A null output list encodes to "", so the body is empty and Content-Length is
                    // 0.
                    String data = encodeUrlParameters(outputParameters);
                    con.setDoOutput(true);
                    con.setRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE_URL_ENCODED);
                    // The length comes from the same getBytes() call used for the write below, so
                    // the header matches the body.
                    con.setRequestProperty(HEADER_CONTENT_LENGTH, "" + Integer.toString(data.getBytes().length));
                    // Opening the output stream starts the request. Every request property must be
                    // set before this line.
                    output = con.getOutputStream();
                    output.write(data.getBytes());
                    output.flush();
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if(output != null) {
                    try {
                        output.close();
                    } catch (IOException closeException) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
            }
        }
        return con;
    }

    /**
     * A null list gives "", which createConnection treats as "no query". Names and values are
     * percent-encoded as UTF-8.
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        String encoding = "utf-8";
        return parameters != null ? URLEncodedUtils.format(parameters, encoding) : "";
    }
}
