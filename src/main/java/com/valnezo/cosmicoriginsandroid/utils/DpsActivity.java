/*
 * Base activity that logs each lifecycle callback with its class name and identity hash, and keeps
 * MainApplication's current-activity reference pointing at the foreground activity. onResume
 * records this activity as current; onPause and onDestroy clear it, but only when the stored
 * activity is this one, so an activity that has already resumed is not wiped out when an older one
 * pauses or is destroyed later.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;

/**
 * Generic activity for Android.
 * This class is used to track when activities are started and stopped.
 */
public class DpsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The hex identity hash tells apart instances of the same class, such as the old and new
        // copies around a configuration change.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());

        // Cleared in onPause as well as onDestroy, so no paused activity stays recorded as
        // current.
        clearReferences();

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());

        clearReferences();

        super.onDestroy();
    }

    private void clearReferences()
    {
        Activity currentActivity = MainApplication.getCurrentActivity();
        // The check keeps another activity's entry: when activity B resumes before activity A
        // pauses, A's pause finds B stored and leaves it in place.
        if (currentActivity != null && equals(currentActivity))
        {
            MainApplication.setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);
    }
}
