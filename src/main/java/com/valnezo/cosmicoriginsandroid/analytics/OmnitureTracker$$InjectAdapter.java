/*
 * Dagger binding that builds the singleton analytics tracker and fills its two injected monitor
 * fields. attach looks up both monitor bindings by key string, getDependencies reports them as
 * members-injection dependencies, and get constructs the tracker and then runs injectMembers on
 * it. attach must run before get or injectMembers, because the binding fields stay null until
 * then.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} and members injector for {@code OmnitureTracker}.
 */
public final class OmnitureTracker$$InjectAdapter extends Binding<OmnitureTracker> implements Provider<OmnitureTracker>, MembersInjector<OmnitureTracker> {
  private Binding<AnalyticsAppStartCloseMonitor> _appStateMonitor;
  private Binding<AnalyticsOverlayTrackingMonitor> _overlayMonitor;

  public OmnitureTracker$$InjectAdapter() {
    // Arguments are the provide key, the members-injection key, the singleton flag set to true,
    // and the class that requires the binding.
    super("com.valnezo.cosmicoriginsandroid.analytics.OmnitureTracker", "members/com.valnezo.cosmicoriginsandroid.analytics.OmnitureTracker", true, OmnitureTracker.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    _appStateMonitor = (Binding<AnalyticsAppStartCloseMonitor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.AnalyticsAppStartCloseMonitor", OmnitureTracker.class);
    _overlayMonitor = (Binding<AnalyticsOverlayTrackingMonitor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.AnalyticsOverlayTrackingMonitor", OmnitureTracker.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_appStateMonitor);
    injectMembersBindings.add(_overlayMonitor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OmnitureTracker get() {
    OmnitureTracker result = new OmnitureTracker();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(OmnitureTracker object) {
    // Each value comes from that monitor's own binding, so the monitor's scope decides whether the
    // instance is shared.
    object._appStateMonitor = _appStateMonitor.get();
    object._overlayMonitor = _overlayMonitor.get();
  }

}
