/*
 * A fixed set of logging categories, passed as the first argument to DpsLog calls;
 * DistributionXmlParser, for example, passes DISTRIBUTION when a status response cannot be read.
 */
package com.valnezo.cosmicoriginsandroid.debug.log;

/**
 * The areas of the viewer that log. A category's name is used as the log tag.
 */
public enum DpsLogCategory {
    ACTIVITY,
    ANALYTICS,
    AUTHENTICATION,
    CONFIGURATION,
    DATABASE,
    DISTRIBUTION,
    DOWNLOAD,
    ENTITLEMENT,
    FOLIO_CONTROLLER,
    FOLIO_PROCESSING,
    FOLIO_VIEW,
    FOLIO_VIEWMODEL,
    JS_BRIDGE,
    LIBRARY_UPDATE,
    LIBRARY_VIEW,
    MODEL,
    OPERATIONS,
    OVERLAYS,
    PDF,
    PERFORMANCE,
    PREVIEW_IMAGES,
    PURCHASING,
    UTILS,
    VIDEO,
    WEBVIEW
}
