/*
 * Download progress and failure states for analytics reports, each printed through toString as its
 * report label.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

public enum AnalyticsFolioDownloadPathingState
{
    USER_STARTED("user started"),
    PAUSED_BY_ERROR("paused by error"),
    PAUSED_BY_USER("paused by user"),
    FAILED("terminated"),
    CANCELED("canceled by user"),
    COMPLETED("completed"),
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Error");

    String _downloadStatus;

    AnalyticsFolioDownloadPathingState(String downloadStatus) {
        this._downloadStatus = downloadStatus;
    }

    @Override
    public String toString() {
        return _downloadStatus;
    }

    /**
     * Matches the label while ignoring case, so "PAUSED BY USER" gives PAUSED_BY_USER. A null or
     * unknown label throws IllegalArgumentException rather than returning null.
     */
    public static AnalyticsFolioDownloadPathingState fromString(String downloadStatus)
    {
        if (downloadStatus != null)
        {
            for (AnalyticsFolioDownloadPathingState state : AnalyticsFolioDownloadPathingState.values())
            {
                if (downloadStatus.equalsIgnoreCase(state.toString()))
                {
                    return state;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
