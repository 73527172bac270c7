/*
 * Adapter that lets the dependency graph both build and inject WebOverlayViewClient. get creates
 * the client with its no-argument constructor and then calls injectMembers. injectMembers sets
 * _networkUtils from the binding that attach requested, so attach must run first.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.web;

import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WebOverlayViewClient$$InjectAdapter extends Binding<WebOverlayViewClient> implements Provider<WebOverlayViewClient>, MembersInjector<WebOverlayViewClient> {
  private Binding<NetworkUtils> _networkUtils;

  public WebOverlayViewClient$$InjectAdapter() {
    // Unlike the view's adapter, this passes a provide key, so the graph can supply the client
    // itself and not only inject it.
    super("com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayViewClient", "members/com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayViewClient", false, WebOverlayViewClient.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", WebOverlayViewClient.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public WebOverlayViewClient get() {
    WebOverlayViewClient result = new WebOverlayViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WebOverlayViewClient object) {
    object._networkUtils = _networkUtils.get();
  }
}
