/*
 * Names the two viewer kinds reported in analytics; toString returns the label that is sent.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

public enum ViewerType
{
    DEVELOPMENT("Development"),
    DISTRIBUTION("Distribution");

    String _type;

    private ViewerType(String analyticsType)
    {
        this._type = analyticsType;
    }

    @Override
    public String toString()
    {
        return this._type;
    }
}
