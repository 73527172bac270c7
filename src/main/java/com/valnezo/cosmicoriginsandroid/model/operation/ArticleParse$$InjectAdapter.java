/*
 * Fills the four collaborator fields of an ArticleParse through Dagger's binding machinery. attach
 * resolves one binding per dependency from the Linker, and getDependencies reports those bindings
 * so the object graph can check them. injectMembers then copies each binding's instance into the
 * target and hands over to the Operation binding for the superclass fields. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.valnezo.cosmicoriginsandroid.model.operation;

import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ArticleParse>} implementation which satisfies
 * Dependency Injection requirements for ArticleParse.
 */
public final class ArticleParse$$InjectAdapter
  extends Binding<ArticleParse>
  implements MembersInjector<ArticleParse>
{
  /**
   * One binding per injected field of ArticleParse, filled by attach and read by injectMembers.
   */
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // A null provide key means this binding never creates an ArticleParse, whose constructor needs
    // an Article; it only fills fields of an instance built elsewhere, and NOT_SINGLETON keeps
    // nothing cached.
    super(null, "members/com.valnezo.cosmicoriginsandroid.model.operation.ArticleParse", NOT_SINGLETON, ArticleParse.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", ArticleParse.class);
    // The superclass is requested by its members key, so its binding injects the Operation fields
    // of the same object rather than building a new Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", ArticleParse.class, NOT_SINGLETON, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleParse member)
  {
    member._folioXmlReader = _folioXmlReader.get();
    member._streamFactory = _streamFactory.get();
    member._fileUtils = _fileUtils.get();
    member._persistenceManager = _persistenceManager.get();
    // Subclass fields are set first and the superclass fields last; if attach has not run, these
    // get calls fail on a null binding.
    supertype.injectMembers(member);
  }

}
