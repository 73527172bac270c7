package com.valnezo.cosmicoriginsandroid.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.model.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The class for retrieving generic device/application information.
 */
@Singleton
public class DeviceUtils
{
    private static final String DEVICE_PREFS = "DevicePrefs";
    private static final String DEVICE_ID = "deviceId";
    private String _id = null;
    private Properties _versionProperties = null;
    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject Resources _resources;

    @Inject
    public DeviceUtils()
    {
    }

    /**
     * Synchronized so that two first calls made at once cannot each create and store a different
     * ID. After the first call the ID is served from memory.
     */
    public synchronized String getDeviceId()
    {
        if (_id == null)
        {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
            // The ID lives in private preferences, so it survives restarts but not a wipe of the
            // app's data.
            _id = prefs.getString(DEVICE_ID, null);
            if (_id == null)
            {
                // if no install ID exists for this device create a new one and store it
                _id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(DEVICE_ID, _id);
                // apply() writes asynchronously. Callers still see the new ID at once because _id
                // is already set.
                editor.apply();
            }
        }

        return _id;
    }

    /**
     * Returns the current device orientation which is computed by looking at the dimensions.
     *
     * @return The current device orientation.
     */
    public Orientation getCurrentOrientation()
    {
        final Dimension dimension = getUsableScreenDimensions();
        // A square screen (width equal to height) is reported as PORTRAIT.
        return dimension.width > dimension.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Returns the current device orientation that doesn't consider what the current orientation
     * actually is. It only considers the orientation specified when the device is oriented in
     * its default rotation.
     *
     * @return The device's default orientation.
     */
    public Orientation getDefaultOrientation()
    {
        WindowManager windowManager = (WindowManager)MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Configuration config = _resources.getConfiguration();

        // find the device's "default" rotation by finding the current orientation (specified
        // by Configuration) and the current rotation: if they are closer to the same type of
        // orientation (i.e. landscape or portrait) that would take the device to its "default"
        // orientation, while if they don't match this is not the default rotation
        Orientation deviceOrientation;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // A landscape configuration at rotation 0 or 180 means the device is landscape in its
        // natural position. The same holds for a portrait configuration at 90 or 270, because a
        // quarter turn swaps the orientation. Every other combination is treated as natural
        // portrait.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            deviceOrientation = Orientation.LANDSCAPE;
        }
        else
        {
            deviceOrientation = Orientation.PORTRAIT;
        }

        return deviceOrientation;
    }

    /**
     * Device screen orientation may be locked by the application or not depending on whether it
     * has been set to locked in the application's activity's manifest entry.
     *
     * @param rotation The orientations the activity should be restricted to.
     * @return true if the orientation was set; false if the device orientation is locked.
     */
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations rotation)
    {
        int requestedOrientation;

        // can't set rotation if the orientation is locked in the manifest
        boolean canSetOrientation = true;
        try
        {
            ComponentName componentName = activity.getComponentName();
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            // Any manifest value other than unspecified counts as a lock, and the request below is
            // then skipped.
            canSetOrientation = (activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // fall through as if the orientation can be set
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
        }

        // If the activity info lookup failed, canSetOrientation is still true here.
        if (canSetOrientation)
        {
            switch (rotation)
            {
                case LANDSCAPE_ONLY:
                    DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
                    requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    break;

                case PORTRAIT_ONLY:
                    DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
                    requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    break;

                case BOTH:
                    DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
                    requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    break;

                // Any other value throws before anything is queued on the UI thread.
                default:
                    throw new IllegalArgumentException("Unable to set device orientation to " + rotation);
            }

            // lock the orientation to the one that was specified and requested
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
            final int requestedOrientationFinal = requestedOrientation;
            // runOnUiThread runs at once when called on the UI thread and posts otherwise. A true
            // return therefore does not mean the orientation has already changed.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Activity activity = activityRef.get();
                    if (activity != null)
                    {
                        activity.setRequestedOrientation(requestedOrientationFinal);
                    }
                }
            });
        }

        // return whether the orientation was set
        return canSetOrientation;
    }

    /**
     * Obtains the marketing version from the current application's manifest which is set by
     * its developer. It corresponds to the version that users see in the market places.
     * @return The application's marketing version.
     */
    public String getMarketingVersion()
    {
        String marketingVersion = "";
        try
        {
            marketingVersion = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On failure the method returns an empty string.
            DpsLog.wtf(DpsLogCategory.CONFIGURATION, e, "The app isn't installed?");
        }

        return marketingVersion;
    }

    /**
     * Obtains the package name from the current application's manifest.
     * @return The application's unique package name.
     */
    public String getApplicationId()
    {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * Reads and assembles the version from the project-, build-, and git-version properties.
     * @return The version of the build, or an empty string if one could not be determined.
     */
    public String getClientVersion()
    {
        String projectVersion = readVersionProperty("project.version");
        String buildNumber = readVersionProperty("build.number");
        String gitHash = readVersionProperty("git.hash");

        // version is formatted as (project version).(build number).(git hash code)
        String version = projectVersion + "." + buildNumber + "." + gitHash;
        if (projectVersion.isEmpty() || buildNumber.isEmpty() || gitHash.isEmpty())
        {
            version = "";
        }

        return version;
    }

    /**
     * Reads the name of the git branch that is the basis for the build this client is running.
     * @return The git branch name, or an empty string if it cannot be determined.
     */
    public String getGitBranch()
    {
        return readVersionProperty("git.branch");
    }

    /**
     * Reads the specified property from version.properties
     * @param propertyName The property to read.
     * @return The value of the property in version.properties, or an empty string if the value
     * is not available or the properties could not be loaded.
     */
    private String readVersionProperty(String propertyName)
    {
        // Properties are loaded once and kept. A failed load is not stored, so the next call tries
        // again.
        if (_versionProperties == null)
        {
            Properties properties = new Properties();
            try
            {
                InputStream stream = _resources.openRawResource(R.raw.version);
                try
                {
                    properties.load(stream);
                }
                finally
                {
                    stream.close();
                }
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.CONFIGURATION, e, "Failed to load properties from version.properties");
                return "";
            }

            _versionProperties = properties;
        }

        // NOTE: the value could be empty even if the propertyName exists because it can be set to ${property.name}
        String value = _versionProperties.getProperty(propertyName, "");
        // A value starting with "${" is an unreplaced placeholder and is treated as missing.
        if (value.startsWith("${"))
        {
            value = "";
        }

        return value;
    }
    
    /**
     * Returns the dimensions of the screen (as reported by android) minus the fixed device bars,
     * status bars and navigation bars.
     * @return The usable screen dimensions.
     */
    public Dimension getUsableScreenDimensions()
    {
        // setup the system specific dimension parameters
        WindowManager windowManager = (WindowManager)MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // NOTE: display metrics differ from real pixels; they give the maximum usable size
        // which will not include the virtual buttons on devices that have them
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int usedWidth = metrics.widthPixels;
        int usedHeight = metrics.heightPixels;
        // A new Dimension is returned on each call, so callers may keep the result.
        return new Dimension(usedWidth, usedHeight);
    }

    /**
     * Returns display space where the width is less than the height.
     */
    public Dimension getPortraitDisplaySpace()
    {
        Dimension displaySpace;

        Dimension usableDimensions = getUsableScreenDimensions();
        // Each call made in portrait refreshes the remembered portrait size.
        if (getCurrentOrientation() == Orientation.PORTRAIT)
        {
            _portraitDisplaySpace = usableDimensions;
            displaySpace = usableDimensions;
        }
        else if (_portraitDisplaySpace != null)
        {
            displaySpace = _portraitDisplaySpace;
        }
        else
        {
            // Until portrait has been measured, the current size is swapped. Example: a landscape
            // 1920x1080 gives 1080x1920.
            displaySpace = new Dimension(usableDimensions.height, usableDimensions.width);
        }

        return displaySpace;
    }

    /**
     * Returns display space where the width is greater than the height.
     * @return a {@link Dimension} indicating the usable device space
     */
    public Dimension getLandscapeDisplaySpace()
    {
        Dimension displaySpace;

        Dimension usableDimensions = getUsableScreenDimensions();
        // Each call made in landscape refreshes the remembered landscape size.
        if (getCurrentOrientation() == Orientation.LANDSCAPE)
        {
            _landscapeDisplaySpace = usableDimensions;
            displaySpace = usableDimensions;
        }
        else if (_landscapeDisplaySpace != null)
        {
            displaySpace = _landscapeDisplaySpace;
        }
        else
        {
            // Until landscape has been measured, the current size is swapped. Example: a portrait
            // 1080x1920 gives 1920x1080.
            displaySpace = new Dimension(usableDimensions.height, usableDimensions.width);
        }

        return displaySpace;
    }
}
