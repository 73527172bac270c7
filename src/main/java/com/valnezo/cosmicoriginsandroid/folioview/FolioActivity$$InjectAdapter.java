/*
 * Lets the Dagger object graph build a FolioActivity and fill its injected fields. The linker
 * first calls attach, which looks up one binding per injected field by the dependency's fully
 * qualified class name, plus the members binding of the DpsActivity superclass. getDependencies
 * then reports all of them as member-injection dependencies so the graph can validate and link
 * them. Only after linking may get or injectMembers run. get builds the activity with its
 * no-argument constructor and passes it to injectMembers. injectMembers copies one instance from
 * each binding into the matching package-private field and finally lets the superclass binding
 * inject DpsActivity's own members.
 */
package com.valnezo.cosmicoriginsandroid.folioview;

import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.content.ContentFactory;
import com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager;
import com.valnezo.cosmicoriginsandroid.content.RendererFactory;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.folioview.controller.ViewControllerFactory;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.pdf.PdfManager;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.DpsActivity;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the constructor as well as the members
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity>
        implements Provider<FolioActivity>, MembersInjector<FolioActivity>
{
    /**
     * Each field holds the binding for one injected FolioActivity field; all are null until attach
     * runs, so calling get or injectMembers before linking would fail on a null binding.
     */
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<NavigationController> _navigationController;
    private Binding<ContentFactory> _contentFactory;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationFactory> _operationFactory;
    private Binding<TrackerService> _trackerService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<FolioViewModel> _viewModel;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<FolioViewGestureDetector> _gestureDetector;
    private Binding<FolioViewGestureListener> _gestureListener;
    /**
     * Members binding of the DpsActivity superclass, used so that fields declared there are
     * injected along with this class's fields.
     */
    private Binding<DpsActivity> supertype;

    public FolioActivity$$InjectAdapter()
    {
        // Registers the activity under both its provide key and its "members/" key; the false flag
        // leaves the binding unscoped, so every get returns a new activity, and
        // FolioActivity.class is recorded as the class that required it.
        super("com.valnezo.cosmicoriginsandroid.folioview.FolioActivity", "members/com.valnezo.cosmicoriginsandroid.folioview.FolioActivity", false, FolioActivity.class);
    }

    /**
     * Used internally to link bindings/providers together
     */
    @Override
    public void attach(Linker linker)
    {
        // Every lookup uses the dependency's fully qualified class name as key and names
        // FolioActivity as the requester, so a missing binding is reported against this activity.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", FolioActivity.class);
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController", FolioActivity.class);
        _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.ContentFactory", FolioActivity.class);
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader", FolioActivity.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.ViewControllerFactory", FolioActivity.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", FolioActivity.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory", FolioActivity.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.TrackerService", FolioActivity.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", FolioActivity.class);
        _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", FolioActivity.class);
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.RendererFactory", FolioActivity.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.image.BitmapFactory", FolioActivity.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.pdf.PdfManager", FolioActivity.class);
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager", FolioActivity.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", FolioActivity.class);
        _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
        _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
        // Requested by members key rather than provide key, with mustHaveInjections false so
        // linking succeeds even if DpsActivity declares no injected fields, and library true.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.DpsActivity", FolioActivity.class, false, true);
    }

    /**
     * Used internally to get dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every dependency is a field injection, so each binding goes into injectMembersBindings
        // and getBindings stays empty, which matches the no-argument constructor used in get.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_contentFactory);
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_viewModel);
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_mediaPlaybackManager);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_gestureListener);
        injectMembersBindings.add(supertype);
    }

    /**
     * Used internally to provide a constructed instance.
     */
    @Override
    public FolioActivity get()
    {
        // Construction takes no arguments; all dependencies arrive through injectMembers
        // afterwards.
        FolioActivity result = new FolioActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Used internally to inject members on demand.
     */
    @Override
    public void injectMembers(FolioActivity object)
    {
        // Each assignment calls get on its binding, so the object receives whatever instance that
        // binding supplies, a shared one or a new one depending on its scope.
        object._deviceUtils = _deviceUtils.get();
        object._navigationController = _navigationController.get();
        object._contentFactory = _contentFactory.get();
        object._folioXmlReader = _folioXmlReader.get();
        object._controllerFactory = _controllerFactory.get();
        object._libraryModel = _libraryModel.get();
        object._operationFactory = _operationFactory.get();
        object._trackerService = _trackerService.get();
        object._executor = _executor.get();
        object._viewModel = _viewModel.get();
        object._rendererFactory = _rendererFactory.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
        object._persistenceManager = _persistenceManager.get();
        object._gestureDetector = _gestureDetector.get();
        object._gestureListener = _gestureListener.get();
        // Superclass members are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
