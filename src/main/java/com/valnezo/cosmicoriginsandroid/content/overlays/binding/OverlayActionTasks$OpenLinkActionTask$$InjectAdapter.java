/*
 * Supplies the two @Inject fields of OpenLinkActionTask through Dagger's linker. attach must run
 * first: it looks up the NavigationController and TrackerService bindings by their class-name
 * keys; getDependencies reports them as members-injection dependencies; injectMembers then copies
 * each binding's current instance into the task's fields.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.binding;

import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // A null provide key with the members/ key means this binding only fills the fields of an
    // instance built elsewhere; false marks it as not a singleton.
    super(null, "members/com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Assigns the package-private fields directly, so this adapter must stay in the task's
    // package.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
  }
}
