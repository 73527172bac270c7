/*
 * Creates and fills FolioDownload instances for Dagger's linker. attach looks up one binding for
 * each injected field, plus a members-only binding for the Operation supertype. getDependencies
 * reports all of them as injection dependencies. get builds an instance through the no-argument
 * constructor and hands it to injectMembers, which assigns every field before applying the
 * supertype's injections. attach must run before get or injectMembers, because the binding fields
 * stay null until it does.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.utils.AlertUtils;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.NotificationHelper;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDownload$$InjectAdapter extends Binding<FolioDownload> implements Provider<FolioDownload>, MembersInjector<FolioDownload> {
  /**
   * Each field holds the binding for the same-named injected field of FolioDownload and is set
   * only by attach.
   */
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<LibraryOperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  private Binding<Operation> operationSupertype;

  public FolioDownload$$InjectAdapter() {
    // Registers under both the plain key and the members/ key. The false flag marks the binding as
    // not a singleton, so each get() returns a new FolioDownload.
    super("com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload", "members/com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload", false, FolioDownload.class);
  }
  
  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.operation.PersistenceUtils", FolioDownload.class);
    _operationFactory = (Binding<LibraryOperationFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory", FolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.operation.DownloadManager", FolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.distribution.DistributionService", FolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.NotificationHelper", FolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.image.BitmapFactory", FolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.TrackerService", FolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", FolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", FolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.AlertUtils", FolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.FileUtils", FolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider", FolioDownload.class);
    // The members/ key asks only for field injection of Operation's members. The two flags let
    // that binding have no injectable members and treat it as a library binding.
    operationSupertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", FolioDownload.class, false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Every binding goes into injectBindings and none into getBindings, because the no-argument
    // constructor takes no injected arguments. All of them are needed only when members are
    // injected.
    injectBindings.add(_persistenceUtils);
    injectBindings.add(_operationFactory);
    injectBindings.add(_downloadManager);
    injectBindings.add(_distributionService);
    injectBindings.add(_notificationHelper);
    injectBindings.add(_bitmapFactory);
    injectBindings.add(_trackerService);
    injectBindings.add(_executor);
    injectBindings.add(_networkUtils);
    injectBindings.add(_alertUtils);
    injectBindings.add(_fileUtils);
    injectBindings.add(_folioPreviewProvider);
    injectBindings.add(operationSupertype);
  }

  @Override 
  public FolioDownload get() {
    // The no-argument constructor passes a null owner and sets the cancel, pause and determinate
    // attributes. The folio must be set later through setFolio.
    FolioDownload result = new FolioDownload();
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(FolioDownload object) {
    // Each get() resolves its dependency at injection time. Scoping or reuse depends on how each
    // binding is configured.
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // The supertype's members are injected after the subclass fields, so Operation's injected
    // state is applied last.
    operationSupertype.injectMembers(object);
  }
}
