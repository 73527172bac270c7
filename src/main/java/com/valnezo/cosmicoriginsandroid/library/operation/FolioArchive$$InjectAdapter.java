/*
 * Fills the injected fields of a FolioArchive from the Dagger graph. attach looks up the
 * FileUtils, PersistenceManager and Operation members bindings, and getDependencies reports them
 * so the graph links them first. injectMembers then copies the resolved values into the object.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger 1.x injector for FolioArchive.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<FileUtils> _fileUtils;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The null provide key means this binding only injects members into an existing FolioArchive
    // and never constructs one.
    super(null, "members/com.valnezo.cosmicoriginsandroid.library.operation.FolioArchive", false, FolioArchive.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.FileUtils", FolioArchive.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", FolioArchive.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", FolioArchive.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    // Delegates to the Operation members binding after setting this class's own fields, so fields
    // the superclass declares with @Inject are filled as well.
    supertype.injectMembers(object);
  }

}
