/*
 * Dagger 1 binding that fills the six injected fields of VideoOverlayView. The linker first calls
 * attach to look up one binding per field by its type's key. getDependencies then reports those
 * bindings to the graph. injectMembers asks each binding for an instance and stores it in the
 * matching field, so attach must run before injectMembers.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<FolioViewGestureDetector> _gestureDetector;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * The null provide key means this binding cannot construct a VideoOverlayView itself. It only
     * injects the members of an instance created elsewhere, and the false flag marks it as not a
     * singleton.
     */
    public VideoOverlayView$$InjectAdapter() {
        super(null, "members/com.valnezo.cosmicoriginsandroid.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the field type's fully qualified name. VideoOverlayView.class is passed as
        // the requester, so a missing binding can be reported against it.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", VideoOverlayView.class);
        _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", VideoOverlayView.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager", VideoOverlayView.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils", VideoOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six bindings go into the members-injection set, because each one feeds a field
        // rather than a constructor argument.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(VideoOverlayView object) {
        // Each field is set from its own binding's get(). The view's constructor runs this before
        // it uses _executor or _threadUtils.
        object._signalFactory = _signalFactory.get();
        object._gestureDetector = _gestureDetector.get();
        object._folioViewModel = _folioViewModel.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._threadUtils = _threadUtils.get();
    }
}
