/*
 * Adapter the dependency graph uses to fill WebOverlayView's injected fields. attach asks the
 * Linker for a binding for each of the four dependencies by its key string. getDependencies
 * reports those bindings as members-injection dependencies so the graph can link and check them.
 * injectMembers copies each binding's value into the view's package-visible fields. attach must
 * run before injectMembers, because the binding fields stay null until it does.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.web;

import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;

  public WebOverlayView$$InjectAdapter() {
    // The null provide key means this binding can only inject an existing WebOverlayView, never
    // construct one; false marks it as not a singleton.
    super(null, "members/com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", WebOverlayView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector", WebOverlayView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", WebOverlayView.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", WebOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
    // Each field gets whatever its binding's get() returns.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
  }
}
