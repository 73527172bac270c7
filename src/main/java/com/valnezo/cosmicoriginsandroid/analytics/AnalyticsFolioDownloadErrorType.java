/*
 * Download failure kinds for analytics; toString gives the report label, such as "Disk Space
 * Error", not the constant name.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

public enum AnalyticsFolioDownloadErrorType
{
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Error");

    String _errorType;

    AnalyticsFolioDownloadErrorType(String errorType) {
        this._errorType = errorType;
    }

    @Override
    public String toString() {
        return _errorType;
    }
}
