/*
 * Creates and fills TrackerService instances for the dependency injection linker. The linker first
 * calls attach, which looks up one binding for each injected field by its fully qualified type
 * key. getDependencies then reports those five bindings as member-injection dependencies only,
 * because the constructor takes no arguments. get builds the object with its no-argument
 * constructor and passes it to injectMembers, which copies each binding's current value into the
 * matching package-visible field.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements Provider<TrackerService>, MembersInjector<TrackerService> {
  private Binding<ConfigService> _configService;
  private Binding<SignalFactory> _signalFactory;
  private Binding<OmnitureTracker> _defaultTracker;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NetworkUtils> _networkUtils;

  public TrackerService$$InjectAdapter() {
    // Registers under both the provide key and the members key and is flagged as singleton, so the
    // linker hands out one shared instance.
    super("com.valnezo.cosmicoriginsandroid.analytics.TrackerService", "members/com.valnezo.cosmicoriginsandroid.analytics.TrackerService", true, TrackerService.class);
  }

  /**
   * Must run before get or injectMembers; until it runs, every binding field is null.
   */
  @Override
  public void attach(Linker linker) {
    _configService = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", TrackerService.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", TrackerService.class);
    _defaultTracker = (Binding<OmnitureTracker>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.OmnitureTracker", TrackerService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", TrackerService.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", TrackerService.class);
  }

  /**
   * Nothing is added to getBindings because construction needs no injected values.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_configService);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_defaultTracker);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public TrackerService get() {
    TrackerService result = new TrackerService();
    // Fields are set only after construction, so the constructor cannot use any injected service;
    // it only registers lifecycle callbacks.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TrackerService object) {
    object._configService = _configService.get();
    object._signalFactory = _signalFactory.get();
    object._defaultTracker = _defaultTracker.get();
    object._deviceUtils = _deviceUtils.get();
    object._networkUtils = _networkUtils.get();
  }
}
