/*
 * Creates and fills LibraryActivity objects for the dependency graph. attach() must run first. It
 * resolves one binding for each injected field of LibraryActivity, plus a members binding for
 * PurchasingActivity, and stores them in the fields below. getDependencies() reports all of them
 * as members-injection dependencies and none as constructor dependencies, because the constructor
 * takes no arguments. get() builds an activity with that constructor and hands it to
 * injectMembers(), which writes each field from its binding and then lets the PurchasingActivity
 * binding fill the inherited fields.
 */
package com.valnezo.cosmicoriginsandroid;

import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.auth.AuthProgressDialogFactory;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationHandlerFactory;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.library.PreviewCachingStrategyFactory;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingActivity;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides {@code LibraryActivity} instances and a {@code
 * MembersInjector} for injecting its non-static members.
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity>
    implements Provider<LibraryActivity>, MembersInjector<LibraryActivity> {
  /**
   * Each field holds the binding for the LibraryActivity field of the same name. All of them stay
   * null until attach() runs, so calling get() or injectMembers() before linking throws a
   * NullPointerException.
   */
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<TrackerService> _trackerService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ConfigService> _configService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  /**
   * Injects the members declared on PurchasingActivity, the superclass of LibraryActivity. It is
   * keyed with the members/ prefix rather than by a provided type.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // Passes the key under which the activity is provided, the members/ key used for field
    // injection, false as the singleton flag and the class that requires the binding; get() below
    // builds a new activity on every call.
    super("com.valnezo.cosmicoriginsandroid.LibraryActivity", "members/com.valnezo.cosmicoriginsandroid.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's type, and LibraryActivity.class is
    // passed as the requester of every binding.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.PreviewCachingStrategyFactory", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", LibraryActivity.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel", LibraryActivity.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.TrackerService", LibraryActivity.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", LibraryActivity.class);
    _configService = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", LibraryActivity.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory", LibraryActivity.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", LibraryActivity.class);
    // The superclass binding uses the members/ key because it only injects fields into an existing
    // object and never constructs a PurchasingActivity.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and getBindings is left untouched, since
    // constructing a LibraryActivity needs nothing from the graph; only filling its fields does.
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_configService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // The LibraryActivity constructor reads the application graph, so this needs
    // MainApplication.onCreate to have run already.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    // Assigns the package-private fields of LibraryActivity directly, which works only because
    // this class is in the same package. Each value comes from the binding resolved in attach().
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._trackerService = _trackerService.get();
    object._deviceUtils = _deviceUtils.get();
    object._configService = _configService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    // The superclass fields are filled after this class's own fields, by the PurchasingActivity
    // members binding.
    supertype.injectMembers(object);
  }

}
