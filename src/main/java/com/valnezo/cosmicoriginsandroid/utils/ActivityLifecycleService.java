/*
 * Turns the Application's lifecycle callbacks into four signals, each carrying the activity:
 * resumed, post-resumed, paused and destroyed. The created, started, stopped and save-state
 * callbacks are received and dropped. The callbacks arrive on the UI thread, so handlers run
 * there. Only activity events that happen after this singleton is built are published.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Publishes the lifecycle of every activity of the application as signals, each carrying the
 * activity. It listens from the moment it is built.
 */
@Singleton
public class ActivityLifecycleService implements Application.ActivityLifecycleCallbacks {

    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;
    /**
     * Bound to the main looper whichever thread builds the service, so the posted message always
     * runs on the UI thread.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ActivityLifecycleService(Application application, SignalFactory signalFactory) {
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
        // Registered last, once every signal exists, so no callback can find a null signal field.
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Fires during the activity's onResume.
     */
    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    /**
     * Fires once the activity's onResume has returned, from a message posted to the UI thread.
     */
    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Runs from within the activity's super.onResume(), so any code after that call in a
        // subclass's onResume has not run yet.
        _activityResumedSignal.dispatch(activity);
        // Posting defers the post-resumed signal until after the current UI-thread work, including
        // the rest of onResume; activity is final so the runnable can capture it.
        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                _activityPostResumedSignal.dispatch(activity);
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        _activityPausedSignal.dispatch(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        _activityDestroyedSignal.dispatch(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
