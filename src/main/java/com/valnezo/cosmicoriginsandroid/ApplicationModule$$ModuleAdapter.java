/*
 * Describes ApplicationModule to the Dagger 1 runtime. The arrays name the classes the graph may
 * member-inject and the classes whose static fields it fills. getBindings registers one adapter
 * per provider method, each keyed by a fully qualified type name. When the graph links, it calls
 * attach on each adapter, and adapters with parameters request the bindings they need there.
 * getDependencies reports those bindings, and get resolves each one before calling the matching
 * ApplicationModule method. Only the AuthenticationProvider and ApplicationOpenHelper adapters
 * take parameters; the other seven forward straight to the module.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.library.operation.DownloadManager;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.OtherFolioPart;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.model.Subscription;
import com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingArrayList;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingHashMap;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * Every adapter built here shares the single module instance handed to getBindings, so they all
 * read the same application reference.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * The "members/" prefix marks a members-injection key rather than a provision key. The entries
   * follow the injects list on ApplicationModule in the same order, so a class added to one list
   * has to be added to the other.
   */
  private static final String[] INJECTS = { "members/com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService", "members/com.valnezo.cosmicoriginsandroid.utils.AlertUtils", "members/com.valnezo.cosmicoriginsandroid.analytics.AnalyticsAppStartCloseMonitor", "members/com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioController", "members/com.valnezo.cosmicoriginsandroid.analytics.AnalyticsOverlayTrackingMonitor", "members/com.valnezo.cosmicoriginsandroid.model.Article", "members/com.valnezo.cosmicoriginsandroid.folioview.cache.ArticleCacheUtilities", "members/com.valnezo.cosmicoriginsandroid.folioview.controller.ArticleContentViewController", "members/com.valnezo.cosmicoriginsandroid.folioview.view.ArticleInfoView", "members/com.valnezo.cosmicoriginsandroid.model.operation.ArticleParse", "members/com.valnezo.cosmicoriginsandroid.folioview.controller.ArticleViewController", "members/com.valnezo.cosmicoriginsandroid.content.AssetView", "members/com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApiFactory", "members/com.valnezo.cosmicoriginsandroid.auth.AuthenticationHandler", "members/com.valnezo.cosmicoriginsandroid.auth.AuthenticationHandlerFactory", "members/com.valnezo.cosmicoriginsandroid.auth.AuthProgressDialogFactory", "members/com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", "members/com.valnezo.cosmicoriginsandroid.image.BitmapFactory", "members/com.valnezo.cosmicoriginsandroid.content.overlays.ButtonOverlayView", "members/com.valnezo.cosmicoriginsandroid.configuration.ConfigService", "members/com.valnezo.cosmicoriginsandroid.utils.ConnectivityBroadcastReceiver", "members/com.valnezo.cosmicoriginsandroid.content.ContentFactory", "members/com.valnezo.cosmicoriginsandroid.folioview.model.ContentViewModel", "members/com.valnezo.cosmicoriginsandroid.library.CoverGridView", "members/com.valnezo.cosmicoriginsandroid.library.CoverView", "members/com.valnezo.cosmicoriginsandroid.content.CrossfadeView", "members/com.valnezo.cosmicoriginsandroid.content.overlays.CustomVideoControls", "members/com.valnezo.cosmicoriginsandroid.content.overlays.CustomVideoView", "members/com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", "members/com.valnezo.cosmicoriginsandroid.distribution.DistributionService", "members/com.valnezo.cosmicoriginsandroid.library.EntitlementBannerView", "members/com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService", "members/com.valnezo.cosmicoriginsandroid.entitlement.EntitlementXmlParser", "members/com.valnezo.cosmicoriginsandroid.utils.FileUtils", "members/com.valnezo.cosmicoriginsandroid.model.Folio", "members/com.valnezo.cosmicoriginsandroid.folioview.FolioActivity", "members/com.valnezo.cosmicoriginsandroid.library.operation.FolioArchive", "members/com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload", "members/com.valnezo.cosmicoriginsandroid.model.FolioFactory", "members/com.valnezo.cosmicoriginsandroid.library.FolioOpenController", "members/com.valnezo.cosmicoriginsandroid.model.operation.FolioParse", "members/com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider", "members/com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProviderDependencyFactory", "members/com.valnezo.cosmicoriginsandroid.library.operation.FolioPurchase", "members/com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController", "members/com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", "members/com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils", "members/com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader", "members/com.valnezo.cosmicoriginsandroid.content.overlays.FullscreenVideoActivity", "members/com.valnezo.cosmicoriginsandroid.net.HttpUrlConnectionFactory", "members/com.valnezo.cosmicoriginsandroid.utils.HttpUtils", "members/com.valnezo.cosmicoriginsandroid.content.overlays.ImageOverlayView", "members/com.valnezo.cosmicoriginsandroid.content.overlays.web.JavascriptEventToViewerGesture", "members/com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils", "members/com.valnezo.cosmicoriginsandroid.utils.JsonUtils", "members/com.valnezo.cosmicoriginsandroid.LibraryActivity", "members/com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", "members/com.valnezo.cosmicoriginsandroid.library.api.LibraryModelApiFactory", "members/com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory", "members/com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate", "members/com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel", "members/com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager", "members/com.valnezo.cosmicoriginsandroid.persistence.ModelObjectCache", "members/com.valnezo.cosmicoriginsandroid.content.overlays.MultiStateOverlayView", "members/com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController", "members/com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", "members/com.valnezo.cosmicoriginsandroid.utils.NotificationHelper", "members/com.valnezo.cosmicoriginsandroid.analytics.OmnitureTracker", "members/com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory", "members/com.valnezo.cosmicoriginsandroid.utils.operation.OperationManager", "members/com.valnezo.cosmicoriginsandroid.model.OtherFolioPart", "members/com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService", "members/com.valnezo.cosmicoriginsandroid.library.operation.PartDownload", "members/com.valnezo.cosmicoriginsandroid.pdf.PdfManager", "members/com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", "members/com.valnezo.cosmicoriginsandroid.library.operation.PersistenceUtils", "members/com.valnezo.cosmicoriginsandroid.library.PreviewCachingStrategyFactory", "members/com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory", "members/com.valnezo.cosmicoriginsandroid.content.RendererFactory", "members/com.valnezo.cosmicoriginsandroid.content.overlays.ScrollableFrameOverlayView", "members/com.valnezo.cosmicoriginsandroid.utils.factories.ScrollerFactory", "members/com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D", "members/com.valnezo.cosmicoriginsandroid.placeholder.SdcardBrowserActivity", "members/com.valnezo.cosmicoriginsandroid.model.Section", "members/com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload", "members/com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory", "members/com.valnezo.cosmicoriginsandroid.signal.SignalFactory", "members/com.valnezo.cosmicoriginsandroid.library.operation.SignIn", "members/com.valnezo.cosmicoriginsandroid.library.operation.SignOut", "members/com.valnezo.cosmicoriginsandroid.library.operation.StackDownloadManager", "members/com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory", "members/com.valnezo.cosmicoriginsandroid.model.Subscription", "members/com.valnezo.cosmicoriginsandroid.library.operation.Subscribe", "members/com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils", "members/com.valnezo.cosmicoriginsandroid.folioview.toc.TocActivity", "members/com.valnezo.cosmicoriginsandroid.folioview.toc.TocFragment", "members/com.valnezo.cosmicoriginsandroid.folioview.toc.TocListItemView", "members/com.valnezo.cosmicoriginsandroid.analytics.TrackerService", "members/com.valnezo.cosmicoriginsandroid.content.overlays.VideoOverlayView", "members/com.valnezo.cosmicoriginsandroid.folioview.model.VideoOverlayViewModel", "members/com.valnezo.cosmicoriginsandroid.folioview.controller.ViewControllerFactory", "members/com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory", "members/com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayJavascriptInterface", "members/com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayLifecycleDelegate", "members/com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayView", "members/com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayViewClient" };
  private static final Class<?>[] STATIC_INJECTIONS = { FolioViewUtils.class, FolioDownload.class, PartDownload.class, SectionDownload.class, Article.class, Folio.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class };
  /**
   * Empty, so this module pulls in no other module. Any key an adapter requests that is not
   * registered in getBindings has to be resolved elsewhere in the graph.
   */
  private static final Class<?>[] INCLUDES = {  };

  public ApplicationModule$$ModuleAdapter() {
    // Arguments after the two arrays: false means the module does not override other bindings, and
    // the first true marks it complete. The second true marks it a library, matching library =
    // true on ApplicationModule.
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Builds the module with the no-argument constructor. Each adapter in getBindings keeps the
   * module reference it is passed and sends every get() to that one instance.
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Keys are plain type names with no qualifier. Application, MainApplication and Context are
   * three separate keys, yet each resolves to the same _app object. Map.put replaces an earlier
   * value, so registering a second adapter under an existing key would silently drop the first.
   */
  @Override public void getBindings(Map<String, Binding<?>> map) {
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("com.valnezo.cosmicoriginsandroid.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.put("com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.put("com.valnezo.cosmicoriginsandroid.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.put("com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
  }

  /**
   * The only adapter whose module method takes a parameter that is not Context. It resolves
   * ConfigService at link time and passes its value in on each get().
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    /**
     * Stays null until attach runs, so get() before linking would fail on this field.
     */
    private Binding<ConfigService> configService;
    private final ApplicationModule module;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // A null members key means the binding never injects members into the returned object. The
      // true marks it a singleton, matching @Singleton on provideAuthenticationProvider, so the
      // module method runs only once per graph. The last string names the provider method so that
      // linker messages can point to it.
      super("com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider", null, true, "com.valnezo.cosmicoriginsandroid.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      // A library binding is not reported as unused when no injected class asks for it, which fits
      // library = true on the module.
      setLibrary(true);
    }

    /**
     * ConfigService has no entry in getBindings, so the linker has to find its binding elsewhere
     * in the graph. ApplicationModule.class is passed as the party that needs it.
     */
    @Override public void attach(Linker linker) {
      configService = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", ApplicationModule.class);
    }

    /**
     * Only the first set is filled, since this binding injects no members of its own; the second
     * set, for member-injection needs, stays untouched.
     */
    @Override public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
      set.add(configService);
    }

    @Override public AuthenticationProvider get() {
      // configService.get() is evaluated first, so the ConfigService is built before the module
      // chooses which service to return.
      return module.provideAuthenticationProvider(configService.get());
    }
  }

  /**
   * There is no attach or getDependencies override because provideConnectivityManager takes no
   * parameters.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Marked singleton, so the cast system-service lookup in the module runs once and every
      // later injection gets that same ConnectivityManager.
      super("android.net.ConnectivityManager", null, true, "com.valnezo.cosmicoriginsandroid.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Binds the DownloadManager interface to whatever the module constructs; the caller never sees
   * the concrete type.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      // The singleton flag means a single StackDownloadManager is shared by every class that
      // injects DownloadManager.
      super("com.valnezo.cosmicoriginsandroid.library.operation.DownloadManager", null, true, "com.valnezo.cosmicoriginsandroid.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }

  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    /**
     * Filled in attach with the adapter that getBindings registers under "android.content.Context"
     * in this same module, which returns _app.
     */
    private Binding<Context> appContext;
    private final ApplicationModule module;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // A singleton, so OpenHelperManager.getHelper in the module runs once per graph, and every
      // injection point shares that one helper.
      super("com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper", null, true, "com.valnezo.cosmicoriginsandroid.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * The requested key matches the Context entry in getBindings, so the helper is opened with the
     * application object rather than any activity's context.
     */
    @Override public void attach(Linker linker) {
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
      set.add(appContext);
    }

    @Override public ApplicationOpenHelper get() {
      // Resolves the Context binding and passes it to the module.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Not a singleton: each injection calls provideResources again, which asks the application
      // for its Resources afresh.
      super("android.content.res.Resources", null, false, "com.valnezo.cosmicoriginsandroid.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Resources get() {
      return module.provideResources();
    }
  }

  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not a singleton, so each injection fetches the graph from the application again. If the
      // application replaces its graph, later injections see the new one.
      super("dagger.ObjectGraph", null, false, "com.valnezo.cosmicoriginsandroid.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Not a singleton, but provideContext returns the same _app field on every call, so the
      // result is the same object each time.
      super("android.content.Context", null, false, "com.valnezo.cosmicoriginsandroid.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Keyed by the concrete MainApplication type.
      super("com.valnezo.cosmicoriginsandroid.MainApplication", null, false, "com.valnezo.cosmicoriginsandroid.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public MainApplication get() {
      // Returns _app under its concrete type, so MainApplication-only methods are available to the
      // class being injected.
      return module.provideMainApplication();
    }
  }

  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Shares its backing field with the MainApplication and Context bindings; only the key
      // differs.
      super("android.app.Application", null, false, "com.valnezo.cosmicoriginsandroid.ApplicationModule.provideApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Application get() {
      // Returns null when the module was built with the no-argument constructor.
      return module.provideApplication();
    }
  }
}
