/*
 * Whether a folio download is running or paused, printed through toString as "DownloadRunning" or
 * "DownloadPaused" for analytics.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

public enum FolioDownloadAnalyticsState
{
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused");

    String _downloadState;

    FolioDownloadAnalyticsState(String downloadState) {
        this._downloadState = downloadState;
    }

    @Override
    public String toString() {
        return _downloadState;
    }

}
