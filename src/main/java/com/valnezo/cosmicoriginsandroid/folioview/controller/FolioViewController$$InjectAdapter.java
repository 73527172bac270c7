/*
 * Injects the seven dependency fields of FolioViewController through Dagger's linker. The
 * constructor registers this adapter under a members-only key, so it injects fields but never
 * creates instances itself. The linker must call attach first, which resolves one binding per
 * field. getDependencies then reports those bindings so the graph can validate and link them.
 * injectMembers copies the current value of each binding into the matching package-visible field
 * of the target.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioController;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService;
import com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  /**
   * One resolved binding per injected field of FolioViewController. Each stays null until attach
   * runs.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ConfigService> _configService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  /**
   * The provide key is null and only the "members/" key is given, so this binding supports field
   * injection only. The false argument marks it as not a singleton, and the class argument names
   * the type that required it.
   */
  public FolioViewController$$InjectAdapter() {
    super(null, "members/com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController", false, com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is looked up by the dependency's fully qualified type name, with
    // FolioViewController as the requester. If injectMembers runs before attach, these fields are
    // still null and the first get() throws a NullPointerException.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory", com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.ViewControllerFactory", com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils", com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController.class);
    _configService = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController", com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioController", com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService", com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings are reported as members-injection dependencies. getBindings is left
    // untouched because this adapter has no constructor dependencies.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_configService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
  }

  @Override
  public void injectMembers(FolioViewController object) {
    // get() is called anew for each injection. Whether instances are shared across controllers
    // depends on how those bindings are scoped, not on this adapter.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._configService = _configService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }

}
