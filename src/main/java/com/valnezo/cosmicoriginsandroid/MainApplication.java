/*
 * Holds process-wide state: the application context, the application instance, the activity last
 * reported as current, and the dependency graph. onCreate fills the context and the instance, then
 * builds the graph from getModules() and injects static fields. Until it has run, the static
 * getters return null.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {

	/* Application context, available without having to pass an activity around */
	private static Context _context;
	/**
	 * Viewer version that the about dialog shows in compact form.
	 */
	public static final Version VIEWER_VERSION = new Version(29, 2, 0);
	/**
	 * Changed only through setCurrentActivity(), and null until the first call.
	 */
	private static Activity _currentActivity = null;
	private static MainApplication _application;
	private ObjectGraph graph;

	public MainApplication() {
		super();
	}


	@Override
	public void onCreate() {
		super.onCreate();

		_context = getApplicationContext();

		_application = this;

		// The module list is passed as an array; subclasses change the graph by overriding
		// getModules().
		graph = ObjectGraph.create(getModules().toArray());
		// Fills the static injection points the modules declare, once the graph exists.
		graph.injectStatics();
	}


	protected List<Object> getModules() {
		return Arrays.asList((Object) new ApplicationModule(this));
	}

	protected void setStrictMode() {
		// Nothing is set when Build.MANUFACTURER is null. On Amazon devices the thread policy
		// watches only network use, elsewhere it watches everything, and every violation is only
		// logged.
		if (Build.MANUFACTURER != null) {
		    if (Build.MANUFACTURER.equals("Amazon")) {
			StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
			    Builder().detectNetwork().penaltyLog().build();
			StrictMode.setThreadPolicy(threadPolicy);
		    } else {
			StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
			    Builder().detectAll().penaltyLog().build();
			StrictMode.setThreadPolicy(threadPolicy);
		    }

		    StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().
			detectAll().penaltyLog().build();
		    StrictMode.setVmPolicy(vmPolicy);
		}
	}

	public static Context getAppContext() {
		return MainApplication._context;
	}


	public static Activity getCurrentActivity() {
		return _currentActivity;
	}


	public static void setCurrentActivity(Activity activity) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
		_currentActivity = activity;
	}

	public static MainApplication getApplication() {
		return _application;
	}

	public ObjectGraph getApplicationGraph() {
		return graph;
	}

	/**
	 * Reads the static context, so it throws a NullPointerException if called before onCreate.
	 */
	public static String getResourceString(int resourceId) {
		return MainApplication.getAppContext().getResources().getString(resourceId);
	}
}
