/*
 * Dagger 1 binding that builds OverlayFactory. attach resolves one binding per dependency by its
 * key string, and getDependencies reports those bindings to the graph. get constructs the factory
 * with its no-argument constructor and then fills its nine injected fields through injectMembers.
 * attach has to run before get or injectMembers, because until then every dependency field here is
 * null.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import com.valnezo.cosmicoriginsandroid.content.RendererFactory;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.pdf.PdfManager;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.valnezo.cosmicoriginsandroid.content.overlays.OverlayFactory
 * OverlayFactory}.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements Provider<OverlayFactory>, MembersInjector<OverlayFactory> {
  /**
   * Each field holds the binding the linker resolved for one of OverlayFactory's injected fields,
   * and all of them stay null until attach runs.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;

  public OverlayFactory$$InjectAdapter() {
    // The provider key is the class name and the members key is the same name with a members/
    // prefix. The third argument, true, marks the binding as a singleton, in line with the
    // @Singleton annotation on OverlayFactory.
    super("com.valnezo.cosmicoriginsandroid.content.overlays.OverlayFactory", "members/com.valnezo.cosmicoriginsandroid.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request uses the fully qualified type name as the key and OverlayFactory.class as the
    // requester, so a missing binding is reported against OverlayFactory.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
  }

  /**
   * Used internally retrieve dependency information.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectableMembers, Set<Binding<?>> injectableAdapters) {
    // Only the injectableAdapters set is filled, and the injectableMembers set is left untouched.
    injectableAdapters.add(_rendererFactory);
    injectableAdapters.add(_folioViewUtils);
    injectableAdapters.add(_bitmapFactory);
    injectableAdapters.add(_pdfManager);
    injectableAdapters.add(_folioViewModel);
    injectableAdapters.add(_threadUtils);
    injectableAdapters.add(_signalFactory);
    injectableAdapters.add(_activityLifecycleService);
    injectableAdapters.add(_bindingService);
  }

  /**
   * Creates an instance via the default constructor and injects its members.
   *
   * @return instance of {@link com.valnezo.cosmicoriginsandroid.content.overlays.OverlayFactory
   * OverlayFactory}
   */
  @Override
  public OverlayFactory get() {
    // Fields are injected after construction, so OverlayFactory's constructor cannot use any of
    // these dependencies.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(OverlayFactory object) {
    // Each get() call asks the dependency's own binding for an instance. Whether that instance is
    // shared or new depends on how that binding is scoped.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
  }
}
