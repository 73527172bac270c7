package com.valnezo.cosmicoriginsandroid.content.overlays.binding;

import com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection of a constructor and members.
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements Provider<OverlayBindingActionService>, MembersInjector<OverlayBindingActionService> {
  private Binding<BackgroundExecutor> executor;
  private Binding<ActivityLifecycleService> activityLifecycleService;

  public OverlayBindingActionService$$InjectAdapter() {
    super("com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService", "members/com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are looked up by the fully qualified type name of each dependency.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  /**
   * Used internally retrieve the list of transitive dependencies of this binding.
   * Those should usually also be added to @{code requiredBindings} to be able to transitively inject.
   */
  @Override
  public void getDependencies(Set<Binding<?>> dependencies, Set<Binding<?>> injectMembersBindings) {
    // The executor is needed by the constructor, and the lifecycle service only by field
    // injection.
    dependencies.add(executor);
    injectMembersBindings.add(activityLifecycleService);
  }

  @Override
  public OverlayBindingActionService get() {
    // The constructor already injects itself through the application graph, so injectMembers below
    // assigns the lifecycle service field a second time.
    OverlayBindingActionService result = new OverlayBindingActionService(executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayBindingActionService object) {
    object._activityLifecycleService = activityLifecycleService.get();
  }

}
