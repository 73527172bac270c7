/*
 * Lets Dagger build and fill a ConnectivityBroadcastReceiver: attach asks the linker for the
 * NetworkUtils binding, getDependencies reports it as a members-injection dependency, and get or
 * injectMembers copy its value into the receiver's field. attach must run before get or
 * injectMembers, since both read the binding it stores.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ConnectivityBroadcastReceiver}.
 */
public final class ConnectivityBroadcastReceiver$$InjectAdapter extends Binding<com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver> implements Provider<com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver>, MembersInjector<com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver>{
  private Binding<com.valnezo.cosmicoriginsandroid.utils.NetworkUtils> _networkUtils;

  public ConnectivityBroadcastReceiver$$InjectAdapter() {
    // The false argument keeps this binding from being a singleton, so get builds a fresh receiver
    // on every call.
    super("com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver", "members/com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver", false, com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver.class);
  }

  /**
   * Used internally by Dagger to fulfill injections for the given set of
   * {@code Binding}s.
   */
  @Override
  public void attach(Linker linker) {
    // Stores the NetworkUtils binding that injectMembers reads later; the receiver class is given
    // as the type that requires it.
    _networkUtils = (Binding<com.valnezo.cosmicoriginsandroid.utils.NetworkUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver.class);
  }

  /**
   * Used internally by Dagger to inject the required dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are listed, because the receiver is built with its
    // no-argument constructor.
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver get() {
    com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver result = new com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver object) {
    object._networkUtils = _networkUtils.get();
  }
}
