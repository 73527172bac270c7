package com.valnezo.cosmicoriginsandroid.analytics;

import com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Adapter for AnalyticsAppStartCloseMonitor Dependency Injection injector
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements Provider<AnalyticsAppStartCloseMonitor>, MembersInjector<AnalyticsAppStartCloseMonitor> {
    /**
     * Binding<SharedPreferencesFactory> linked in attach() and resolved in injectMembers().
     */
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
        // The arguments are the provide key, the members key, singleton = true, and the class to
        // inject.
        super("com.valnezo.cosmicoriginsandroid.analytics.AnalyticsAppStartCloseMonitor", "members/com.valnezo.cosmicoriginsandroid.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
    }

    /**
     * Proxy the SharedPreferencesFactory
     * @param linker Injection linker
     */
    @Override
    public void attach(Linker linker) {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
    }

    /**
     * Adds the proxied bindings to the set of dependencies
     * @param getBindings Set of dependencies
     * @param injectMembersBindings Set of injection members
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Registered as a members-injection dependency only, because the monitor gets it through
        // field injection, not through its constructor.
        injectMembersBindings.add(_sharedPreferencesFactory);
    }

    /**
     * Creates a new instance of AnalyticsAppStartCloseMonitor
     */
    @Override
    public AnalyticsAppStartCloseMonitor get() {
        // Constructs first, then injects. The field is still null while the constructor runs.
        AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the members of object
     * @param object Object to be injected
     */
    @Override
    public void injectMembers(AnalyticsAppStartCloseMonitor object) {
        // The monitor reads this field lazily, so it must be set before any monitor call reaches
        // the preferences.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }
}
