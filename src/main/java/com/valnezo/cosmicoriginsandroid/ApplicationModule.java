/*
 * Supplies application-wide objects to a Dagger 1 graph. The application context, resources and
 * object graph come straight from the MainApplication passed to the constructor. The database
 * helper, download manager, connectivity service and authentication provider are built once per
 * graph. The annotation lists the classes the graph may member-inject and the classes whose static
 * fields it fills. The authentication provider is not built here: it is looked up from the
 * application's own graph, and a ConfigService flag decides which service is used.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.valnezo.cosmicoriginsandroid.analytics.AnalyticsAppStartCloseMonitor;
import com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioController;
import com.valnezo.cosmicoriginsandroid.analytics.AnalyticsOverlayTrackingMonitor;
import com.valnezo.cosmicoriginsandroid.analytics.OmnitureTracker;
import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.auth.AuthProgressDialogFactory;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationHandler;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationHandlerFactory;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.content.AssetView;
import com.valnezo.cosmicoriginsandroid.content.ContentFactory;
import com.valnezo.cosmicoriginsandroid.content.CrossfadeView;
import com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager;
import com.valnezo.cosmicoriginsandroid.content.RendererFactory;
import com.valnezo.cosmicoriginsandroid.content.overlays.ButtonOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.CustomVideoControls;
import com.valnezo.cosmicoriginsandroid.content.overlays.CustomVideoView;
import com.valnezo.cosmicoriginsandroid.content.overlays.FullscreenVideoActivity;
import com.valnezo.cosmicoriginsandroid.content.overlays.ImageOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.MultiStateOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.ScrollableFrameOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.VideoOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayActionTasks;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.content.overlays.web.JavascriptEventToViewerGesture;
import com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayJavascriptInterface;
import com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayLifecycleDelegate;
import com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayViewClient;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementXmlParser;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.folioview.cache.ArticleCacheUtilities;
import com.valnezo.cosmicoriginsandroid.folioview.controller.ArticleContentViewController;
import com.valnezo.cosmicoriginsandroid.folioview.controller.ArticleViewController;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.folioview.controller.ViewControllerFactory;
import com.valnezo.cosmicoriginsandroid.folioview.model.ContentViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.model.VideoOverlayViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.toc.TocActivity;
import com.valnezo.cosmicoriginsandroid.folioview.toc.TocFragment;
import com.valnezo.cosmicoriginsandroid.folioview.toc.TocListItemView;
import com.valnezo.cosmicoriginsandroid.folioview.view.ArticleInfoView;
import com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.library.CoverGridView;
import com.valnezo.cosmicoriginsandroid.library.CoverView;
import com.valnezo.cosmicoriginsandroid.library.EntitlementBannerView;
import com.valnezo.cosmicoriginsandroid.library.FolioOpenController;
import com.valnezo.cosmicoriginsandroid.library.PreviewCachingStrategyFactory;
import com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApiFactory;
import com.valnezo.cosmicoriginsandroid.library.api.LibraryModelApiFactory;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel;
import com.valnezo.cosmicoriginsandroid.library.operation.DownloadManager;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioArchive;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioPurchase;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.PersistenceUtils;
import com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.SignIn;
import com.valnezo.cosmicoriginsandroid.library.operation.SignOut;
import com.valnezo.cosmicoriginsandroid.library.operation.StackDownloadManager;
import com.valnezo.cosmicoriginsandroid.library.operation.Subscribe;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProviderDependencyFactory;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.model.OtherFolioPart;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.model.Subscription;
import com.valnezo.cosmicoriginsandroid.model.operation.ArticleParse;
import com.valnezo.cosmicoriginsandroid.model.operation.FolioParse;
import com.valnezo.cosmicoriginsandroid.net.HttpUrlConnectionFactory;
import com.valnezo.cosmicoriginsandroid.pdf.PdfManager;
import com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper;
import com.valnezo.cosmicoriginsandroid.persistence.ModelObjectCache;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.placeholder.SdcardBrowserActivity;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingArrayList;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingHashMap;
import com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService;
import com.valnezo.cosmicoriginsandroid.utils.AlertUtils;
import com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.HttpUtils;
import com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils;
import com.valnezo.cosmicoriginsandroid.utils.JsonUtils;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.NotificationHelper;
import com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;
import com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory;
import com.valnezo.cosmicoriginsandroid.utils.factories.ScrollerFactory;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;
import com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationManager;

import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * library = true stops the graph from reporting provider methods that no listed class uses.
 * staticInjections only takes effect when static injection is requested on the graph. The same
 * classes appear in the ModuleAdapter's INJECTS and STATIC_INJECTIONS arrays in the same order, so
 * both places need the same edit whenever a class is added or removed.
 */
@dagger.Module(
	library = true,
	staticInjections = { FolioViewUtils.class, FolioDownload.class, PartDownload.class, SectionDownload.class, Article.class, Folio.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class },
	injects = {
		ActivityLifecycleService.class,
		AlertUtils.class,
		AnalyticsAppStartCloseMonitor.class,
		AnalyticsFolioController.class,
		AnalyticsOverlayTrackingMonitor.class,
		Article.class,
		ArticleCacheUtilities.class,
		ArticleContentViewController.class,
		ArticleInfoView.class,
		ArticleParse.class,
		ArticleViewController.class,
		AssetView.class,
		AuthenticationApiFactory.class,
		AuthenticationHandler.class,
		AuthenticationHandlerFactory.class,
		AuthProgressDialogFactory.class,
		BackgroundExecutor.class,
		BitmapFactory.class,
		ButtonOverlayView.class,
		ConfigService.class,
		ConnectivityBroadcastReceiver.class,
		ContentFactory.class,
		ContentViewModel.class,
		CoverGridView.class,
		CoverView.class,
		CrossfadeView.class,
		CustomVideoControls.class,
		CustomVideoView.class,
		DeviceUtils.class,
		DistributionService.class,
		EntitlementBannerView.class,
		EntitlementService.class,
		EntitlementXmlParser.class,
		FileUtils.class,
		Folio.class,
		FolioActivity.class,
		FolioArchive.class,
		FolioDownload.class,
		FolioFactory.class,
		FolioOpenController.class,
		FolioParse.class,
		FolioPreviewProvider.class,
		FolioPreviewProviderDependencyFactory.class,
		FolioPurchase.class,
		FolioViewController.class,
		FolioViewModel.class,
		FolioViewUtils.class,
		FolioXmlReader.class,
		FullscreenVideoActivity.class,
		HttpUrlConnectionFactory.class,
		HttpUtils.class,
		ImageOverlayView.class,
		JavascriptEventToViewerGesture.class,
		JavascriptApiUtils.class,
		JsonUtils.class,
		LibraryActivity.class,
		LibraryModel.class,
		LibraryModelApiFactory.class,
		LibraryOperationFactory.class,
		LibraryUpdate.class,
		LibraryViewModel.class,
		MediaPlaybackManager.class,
		ModelObjectCache.class,
		MultiStateOverlayView.class,
		NavigationController.class,
		NetworkUtils.class,
		NotificationHelper.class,
		OmnitureTracker.class,
		OperationFactory.class,
		OperationManager.class,
		OtherFolioPart.class,
		OverlayActionTasks.OpenLinkActionTask.class,
		OverlayBindingActionService.class,
		PartDownload.class,
		PdfManager.class,
		PersistenceManager.class,
		PersistenceUtils.class,
		PreviewCachingStrategyFactory.class,
		PurchasingServiceFactory.class,
		RendererFactory.class,
		ScrollableFrameOverlayView.class,
		ScrollerFactory.class,
		ScrollView2D.class,
		SdcardBrowserActivity.class,
		Section.class,
		SectionDownload.class,
		SharedPreferencesFactory.class,
        SignalFactory.class,
		SignIn.class,
		SignOut.class,
		StackDownloadManager.class,
		StreamFactory.class,
		Subscription.class,
		Subscribe.class,
		ThreadUtils.class,
		TocActivity.class,
		TocFragment.class,
		TocListItemView.class,
        TrackerService.class,
		VideoOverlayView.class,
		VideoOverlayViewModel.class,
		ViewControllerFactory.class,
        ViewFactory.class,
		WebOverlayJavascriptInterface.class,
		WebOverlayLifecycleDelegate.class,
		WebOverlayView.class,
		WebOverlayViewClient.class
	}
)
public class ApplicationModule
{
    // Set only by the one-argument constructor and never reassigned. Every provider method except
    // provideConnectivityManager and providesApplicationOpenHelper reads it.
    private MainApplication _app;

    // Every provider that reads _app returns or uses this object.
    public ApplicationModule(MainApplication app)
    {
        _app = app;
    }

    // Leaves _app null. provideApplication, provideMainApplication and provideContext then return
    // null, provideGraph, provideResources and provideAuthenticationProvider throw
    // NullPointerException, and provideDownloadManager passes null on.
    // ApplicationModule$$ModuleAdapter.newModule calls this constructor when Dagger builds the
    // module itself.
    public ApplicationModule()
    {

    }

    // None of the three _app accessors is @Singleton, yet they always return the same instance
    // because they hand back the stored field.
    @Provides Application provideApplication()
    {
        return _app;
    }

    // This is the only binding that exposes the concrete application type, including
    // getApplicationGraph.
    @Provides MainApplication provideMainApplication()
    {
        return _app;
    }

    // Context injection always yields the application object, so the injected context lives as
    // long as the application rather than any activity.
    @Provides Context provideContext()
    {
        return _app;
    }

    // Returns whatever the application reports at call time. Injected classes can use the result
    // to fetch more objects on demand, as provideAuthenticationProvider does.
    @Provides ObjectGraph provideGraph()
    {
        return _app.getApplicationGraph();
    }

    @Provides Resources provideResources()
    {
        // Not cached: each injection calls getResources on the application again.
        return _app.getResources();
    }

    @Provides @Singleton ApplicationOpenHelper providesApplicationOpenHelper( Context appContext )
    {
        // Registers ApplicationOpenHelper as OrmLite's helper class and then obtains the helper
        // for appContext. Because the method is @Singleton, the graph acquires the helper once and
        // shares it.
        OpenHelperManager.setOpenHelperClass( ApplicationOpenHelper.class );
        return OpenHelperManager.getHelper( appContext, ApplicationOpenHelper.class );
    }

    @Provides @Singleton DownloadManager provideDownloadManager()
    {
        // Created once per graph with the application object; with the no-argument constructor,
        // null is what gets passed here.
        return new StackDownloadManager( _app );
    }

	@Provides @Singleton ConnectivityManager provideConnectivityManager()
	{
		// Reads the context through the static MainApplication.getAppContext() rather than _app,
		// so this method does not depend on which constructor built the module. The cast is needed
		// because getSystemService returns Object.
		return ((ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE));
	}

    // Both services are fetched from the application's graph rather than taken as parameters, so
    // only the chosen one is ever built. As a @Singleton, the first choice is kept for the graph's
    // lifetime, and a later change in configuration does not switch providers.
    @Provides @Singleton AuthenticationProvider provideAuthenticationProvider( ConfigService configService )
    {
        // Example: when isAdobeContentViewer() returns true, DistributionService is returned; when
        // it returns false, EntitlementService is returned. Either way the returned object is
        // assigned to AuthenticationProvider.
        if ( configService.isAdobeContentViewer() )
            return _app.getApplicationGraph().get( DistributionService.class );
        else
            return _app.getApplicationGraph().get( EntitlementService.class );
    }
}
