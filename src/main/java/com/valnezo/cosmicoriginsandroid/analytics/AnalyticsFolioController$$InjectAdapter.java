package com.valnezo.cosmicoriginsandroid.analytics;

import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Adapter for AnalyticsFolioController Dependency Injection injector
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements Provider<AnalyticsFolioController>, MembersInjector<AnalyticsFolioController> {
    /**
     * Both bindings are linked in attach() and resolved in injectMembers().
     */
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public AnalyticsFolioController$$InjectAdapter() {
        // The arguments are the provide key, the members key, singleton = true, and the class to
        // inject.
        super("com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioController", "members/com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
    }

    /**
     * Proxy the FolioViewUtils and TrackerService
     * @param linker Injection linker
     */
    @Override
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.TrackerService", AnalyticsFolioController.class);
    }

    /**
     * Adds the proxied bindings to the set of dependencies
     * @param getBindings Set of dependencies
     * @param injectMembersBindings Set of injection members
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are members-injection dependencies, because the controller receives them through
        // fields, not through its constructor.
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    /**
     * Creates a new instance of AnalyticsFolioController
     */
    @Override
    public AnalyticsFolioController get() {
        // The constructor runs before injection, so it must not touch _folioViewUtils or
        // _trackerService. It only resets the position fields.
        AnalyticsFolioController result = new AnalyticsFolioController();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the members of object
     * @param object Object to be injected
     */
    @Override
    public void injectMembers(AnalyticsFolioController object) {
        // Both fields must be set before updateAnalyticsArticleInformation or
        // notifyOfRemovingFolio is called.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
