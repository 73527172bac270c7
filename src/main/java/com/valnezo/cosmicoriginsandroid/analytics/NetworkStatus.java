/*
 * Online or offline network state for analytics, printed through toString as "online" or
 * "offline".
 */
package com.valnezo.cosmicoriginsandroid.analytics;

public enum NetworkStatus
{
    ONLINE("online"),
    OFFLINE("offline");

    String _status;

    NetworkStatus(String status) {
        this._status = status;
    }

    @Override
    public String toString() {
        return _status;
    }
}
