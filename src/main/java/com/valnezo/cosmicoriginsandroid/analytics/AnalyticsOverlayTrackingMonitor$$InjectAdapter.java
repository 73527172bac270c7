/*
 * Dagger binding that supplies AnalyticsOverlayTrackingMonitor by calling its constructor; the
 * monitor has no injected fields, so there are no dependencies to attach and no members to inject.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Adapter for AnalyticsOverlayTrackingMonitor Dependency Injection injector
 */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {
    /**
     * The two keys name the provided type and its members binding; true marks the binding as a
     * singleton.
     */
    public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
        super("com.valnezo.cosmicoriginsandroid.analytics.AnalyticsOverlayTrackingMonitor", "members/com.valnezo.cosmicoriginsandroid.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
    }

    /**
     * Creates a new instance of AnalyticsOverlayTrackingMonitor
     */
    @Override
    public AnalyticsOverlayTrackingMonitor get() {
        AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();
        return result;
    }
}
