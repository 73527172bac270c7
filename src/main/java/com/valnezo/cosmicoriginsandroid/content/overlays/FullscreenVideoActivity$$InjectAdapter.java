/*
 * Dagger binding that builds a FullscreenVideoActivity and fills its four injected fields and
 * those of its DpsActivity superclass. The linker must call attach first so the five binding
 * fields are resolved. After that, get and injectMembers read values from them. get makes the
 * object with its no-argument constructor and hands it to injectMembers, which sets this class's
 * fields and then passes the object to the superclass members binding.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@code FullscreenVideoActivity} instances and injects their members.
 **/
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<DpsActivity> supertype;

  /**
   * The first key serves requests for the object itself; the "members/" key serves requests to
   * inject an existing instance. NOT_SINGLETON means each get call returns a new activity.
   */
  public FullscreenVideoActivity$$InjectAdapter() {
    super("com.valnezo.cosmicoriginsandroid.content.overlays.FullscreenVideoActivity", "members/com.valnezo.cosmicoriginsandroid.content.overlays.FullscreenVideoActivity", NOT_SINGLETON, FullscreenVideoActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.TrackerService", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", FullscreenVideoActivity.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager", FullscreenVideoActivity.class);
    // The "members/" key asks for DpsActivity's member-injection binding rather than a provider of
    // new instances.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings are listed only as member-injection dependencies; getBindings stays empty
    // because construction takes no arguments.
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._trackerService = _trackerService.get();
    object._deviceUtils = _deviceUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
    // Superclass fields are injected after this class's four fields.
    supertype.injectMembers(object);
  }

}
