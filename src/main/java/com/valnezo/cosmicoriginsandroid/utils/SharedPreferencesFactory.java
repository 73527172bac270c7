package com.valnezo.cosmicoriginsandroid.utils;

import android.content.SharedPreferences;

import com.valnezo.cosmicoriginsandroid.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A Dagger injectable class used to provide shared preferences (without requiring a context)
 */
@Singleton
public class SharedPreferencesFactory {
    @Inject
    public SharedPreferencesFactory() {

    }

    /**
     * Requires MainApplication's context to be available before the first call.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }
}
