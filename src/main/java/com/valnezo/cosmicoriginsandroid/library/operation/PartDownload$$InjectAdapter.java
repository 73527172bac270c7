package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.folioview.cache.ArticleCacheUtilities;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PartDownload>} implementation which satisfies dependencies
 * of instances of {@code PartDownload}, as well as providing injection services for
 * fields 
 */
public final class PartDownload$$InjectAdapter extends Binding<PartDownload>
implements Provider<PartDownload>, MembersInjector<PartDownload> {
  private Binding<NavigationController> _navigationController;
  private Binding<DistributionService> _distributionService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  /**
   * This is the binding for Operation's members, so fields injected in the superclass are filled
   * as well.
   */
  private Binding<Operation> supertype;

  public PartDownload$$InjectAdapter() {
    // The class is registered under both the plain key and the members/ key. NOT_SINGLETON means
    // each get() builds a new instance.
    super("com.valnezo.cosmicoriginsandroid.library.operation.PartDownload", "members/com.valnezo.cosmicoriginsandroid.library.operation.PartDownload", NOT_SINGLETON, PartDownload.class);
  }

  /**
   * Requests the bindings for the injected fields and for the supertype's members
   * @param linker the Linker used to retrieve the dependencies
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController", PartDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.distribution.DistributionService", PartDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory", PartDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.FileUtils", PartDownload.class);
    _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.cache.ArticleCacheUtilities", PartDownload.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", PartDownload.class, false, true);
  }

  /**
   * This provider's dependencies
   * @param getBindings the Set into which to put the Binding objects which the
   * constructor depends on
   * @param injectMembersBindings the Set into which to put the Binding object
   * for which setting accessable fields is dependent on
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member-injection dependencies are listed, because the no-arg constructor takes none.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_articleCacheUtilities);
    injectMembersBindings.add(supertype);
  }

  /**
   * Invoked by a Provider implementation to retrieve an instance when one
   * hasn't already been injected.
   * @return the injected interface implementation
   */
  @Override
  public PartDownload get() {
    // This uses the no-arg constructor, so the part has to be set later with setPart() or resolved
    // from _partId.
    PartDownload loObject_ = new PartDownload();
    injectMembers(loObject_);
    return loObject_;
  }

  /**
   * Injects any @Inject annotated fields in the given instance.
   * @param instance the instance to injected @Inject
   */
  @Override public void injectMembers(PartDownload instance) {
    instance._navigationController = _navigationController.get();
    instance._distributionService = _distributionService.get();
    instance._streamFactory = _streamFactory.get();
    instance._fileUtils = _fileUtils.get();
    instance._articleCacheUtilities = _articleCacheUtilities.get();
    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(instance);
  }
}
