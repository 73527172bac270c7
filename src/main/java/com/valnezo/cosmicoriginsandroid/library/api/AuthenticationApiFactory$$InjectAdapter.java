/*
 * Dagger 1 binding that builds AuthenticationApiFactory objects and injects them. attach looks up
 * a binding for each of the three dependencies by its fully qualified class name. getDependencies
 * reports those bindings to the graph. get calls the no-argument constructor and then
 * injectMembers, which copies each binding's value into the factory's package-private fields.
 * attach must have run before get or injectMembers, because until then the three binding fields
 * are null.
 */
package com.valnezo.cosmicoriginsandroid.library.api;

import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils;
import com.valnezo.cosmicoriginsandroid.utils.JsonUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code AuthenticationApiFactory} objects.
 */
public final class AuthenticationApiFactory$$InjectAdapter extends Binding<AuthenticationApiFactory> implements Provider<AuthenticationApiFactory>, MembersInjector<AuthenticationApiFactory> {
  private Binding<JavascriptApiUtils> _javascriptUtils;
  private Binding<JsonUtils> _jsonUtils;
  private Binding<AuthenticationProvider> _authenticationProvider;

  public AuthenticationApiFactory$$InjectAdapter() {
    super("com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApiFactory", "members/com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApiFactory", true, AuthenticationApiFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The second argument records which class asked for the binding. Dagger 1 reports it when a
    // binding cannot be resolved.
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider", AuthenticationApiFactory.class);
    _javascriptUtils = (Binding<JavascriptApiUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils", AuthenticationApiFactory.class);
    _jsonUtils = (Binding<JsonUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.JsonUtils", AuthenticationApiFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field dependencies, so getBindings stays empty. The constructor takes no
    // parameters.
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_javascriptUtils);
    injectMembersBindings.add(_jsonUtils);
  }

  @Override
  public AuthenticationApiFactory get() {
    AuthenticationApiFactory result = new AuthenticationApiFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApiFactory object) {
    // Each get returns whatever that dependency's own binding supplies, so the instance is shared
    // only if that binding is scoped.
    object._authenticationProvider = _authenticationProvider.get();
    object._javascriptUtils = _javascriptUtils.get();
    object._jsonUtils = _jsonUtils.get();
  }
}
