/*
 * Lets Dagger build a DeviceUtils and fill its two injected fields, SharedPreferencesFactory and
 * Resources. attach looks up both bindings from the linker, getDependencies reports them for
 * members injection, and get constructs the object and then runs injectMembers to copy each
 * binding's value in. attach has to run first, because get and injectMembers read the bindings it
 * stores.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code DeviceUtils}.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<com.valnezo.cosmicoriginsandroid.utils.DeviceUtils> implements Provider<com.valnezo.cosmicoriginsandroid.utils.DeviceUtils>, MembersInjector<com.valnezo.cosmicoriginsandroid.utils.DeviceUtils>{
  private Binding<com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<Resources> _resources;

  public DeviceUtils$$InjectAdapter() {
    // The true argument registers this binding as a singleton, in line with the @Singleton
    // annotation on DeviceUtils.
    super("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", "members/com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", true, com.valnezo.cosmicoriginsandroid.utils.DeviceUtils.class);
  }

  /**
   * Used internally by Dagger to fulfill injections for the given set of
   * {@code Binding}s.
   */
  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory", com.valnezo.cosmicoriginsandroid.utils.DeviceUtils.class);
    // Resources is looked up by its plain class name; linking fails unless the graph has a binding
    // for that key.
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", com.valnezo.cosmicoriginsandroid.utils.DeviceUtils.class);
  }

  /**
   * Used internally by Dagger to inject the required dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_resources);
  }

  @Override
  public com.valnezo.cosmicoriginsandroid.utils.DeviceUtils get() {
    com.valnezo.cosmicoriginsandroid.utils.DeviceUtils result = new com.valnezo.cosmicoriginsandroid.utils.DeviceUtils();
    // Fields are injected right after construction, so callers never get a DeviceUtils whose
    // dependencies are still null.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.valnezo.cosmicoriginsandroid.utils.DeviceUtils object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._resources = _resources.get();
  }
}
