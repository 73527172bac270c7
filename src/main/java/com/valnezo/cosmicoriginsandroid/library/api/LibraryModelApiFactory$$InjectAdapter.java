/*
 * Dagger 1 binding that builds LibraryModelApiFactory objects and injects them. attach resolves
 * bindings for LibraryModel, JavascriptApiUtils and JsonUtils by fully qualified class name.
 * getDependencies lists them as members-injection dependencies. get builds the factory with its
 * no-argument constructor and then calls injectMembers. That method fills the three
 * package-private fields, so attach must run first or those binding fields are still null.
 */
package com.valnezo.cosmicoriginsandroid.library.api;

import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils;
import com.valnezo.cosmicoriginsandroid.utils.JsonUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code LibraryModelApiFactory} objects.
 */
public final class LibraryModelApiFactory$$InjectAdapter extends Binding<LibraryModelApiFactory> implements Provider<LibraryModelApiFactory>, MembersInjector<LibraryModelApiFactory> {
  private Binding<JavascriptApiUtils> _javascriptUtils;
  private Binding<JsonUtils> _jsonUtils;
  private Binding<LibraryModel> _libraryModel;

  public LibraryModelApiFactory$$InjectAdapter() {
    // The arguments are the provide key, the members key, true for singleton scope (as @Singleton
    // declares), and the class requiring the binding.
    super("com.valnezo.cosmicoriginsandroid.library.api.LibraryModelApiFactory", "members/com.valnezo.cosmicoriginsandroid.library.api.LibraryModelApiFactory", true, LibraryModelApiFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The class passed here is named in Dagger's error message if the key cannot be resolved.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", LibraryModelApiFactory.class);
    _javascriptUtils = (Binding<JavascriptApiUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils", LibraryModelApiFactory.class);
    _jsonUtils = (Binding<JsonUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.JsonUtils", LibraryModelApiFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left empty because the constructor has no parameters to supply.
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_javascriptUtils);
    injectMembersBindings.add(_jsonUtils);
  }

  @Override
  public LibraryModelApiFactory get() {
    LibraryModelApiFactory result = new LibraryModelApiFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryModelApiFactory object) {
    // Each value comes from that dependency's own binding, so whether it is shared depends on that
    // binding's scope.
    object._libraryModel = _libraryModel.get();
    object._javascriptUtils = _javascriptUtils.get();
    object._jsonUtils = _jsonUtils.get();
  }
}
