/*
 * Dagger binding that builds FolioPreviewProviderDependencyFactory by calling its six-argument
 * constructor and then setting its _helper field. attach must run first: it resolves all seven
 * bindings by key, and until then the fields are null. getDependencies reports the six constructor
 * inputs as get bindings and the helper as a members-injection binding. get performs construction
 * followed by injectMembers, so _helper is still unset while the constructor runs.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements Provider<FolioPreviewProviderDependencyFactory>, MembersInjector<FolioPreviewProviderDependencyFactory> {
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<FileUtils> parameter_fileUtils;
  private Binding<BitmapFactory> parameter_bitmapFactory;
  private Binding<StreamFactory> parameter_streamFactory;
  private Binding<DistributionService> parameter_distributionService;
  private Binding<ApplicationOpenHelper> field__helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag set to
    // true, and the class that requires the binding.
    super("com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProviderDependencyFactory", "members/com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    parameter_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    parameter_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_distributionService = (Binding<DistributionService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    // The only field-injected dependency; it is requested like the others but reported separately
    // below.
    field__helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_executor);
    getBindings.add(parameter_fileUtils);
    getBindings.add(parameter_bitmapFactory);
    getBindings.add(parameter_streamFactory);
    getBindings.add(parameter_distributionService);
    // Listed under members injection because injectMembers, not the constructor, consumes it.
    injectMembersBindings.add(field__helper);
  }

  @Override
  public FolioPreviewProviderDependencyFactory get() {
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(parameter_signalFactory.get(), parameter_executor.get(), parameter_fileUtils.get(), parameter_bitmapFactory.get(), parameter_streamFactory.get(), parameter_distributionService.get());
    // Runs after construction; the factory's createDiskCache reads _helper, so it needs an
    // instance that has gone through this step.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Sets only the helper field, and Dagger can also call it on its own as a MembersInjector.
    object._helper = field__helper.get();
  }

}
