/*
 * Answers yes-or-no URI questions without throwing, so malformed input yields false.
 * isFileUriValid builds on isUriValid, and isResolvableUri asks NetworkUtils only about web
 * schemes.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import android.net.Uri;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks on URIs.
 */
public final class UriUtils {

    private static final String FILE_SCHEME = "file";

    private UriUtils() {
    }

    /**
     * True when the string is an absolute URI, that is one with a scheme.
     */
    public static boolean isUriValid(String uri) {
        if (Strings.isNullOrEmpty(uri)) {
            return false;
        }
        try {
            // Trimming first accepts surrounding spaces. A relative reference such as "a/b" parses
            // but has no scheme, so it gives false, and so does a blank string.
            return new URI(uri.trim()).getScheme() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * True when the string is a valid URI with the file scheme.
     */
    public static boolean isFileUriValid(String uri) {
        // URI.create cannot throw here, because isUriValid already parsed the same trimmed string;
        // the scheme match ignores case.
        return isUriValid(uri) && FILE_SCHEME.equalsIgnoreCase(URI.create(uri.trim()).getScheme());
    }

    /**
     * True when a web view can load the URI now: a local one (file, content, asset data, about)
     * always, a web one (http, https) only while the device is online. Any other scheme, and a
     * null URI, is not resolvable.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        // Lower-cased so that "HTTP" and "http" are treated alike.
        String scheme = uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) {
            return networkUtils.isOnline();
        }
        return scheme.equals(FILE_SCHEME) || scheme.equals("content") || scheme.equals("data") || scheme.equals("about");
    }
}
