/*
 * Dagger binding that creates a Section through its package-visible no-argument constructor and
 * fills its members by handing the object to the ContentImpl members binding. Section declares no
 * injectable instance fields of its own, so all member injection comes from the supertype binding.
 */
package com.valnezo.cosmicoriginsandroid.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the members/com.valnezo.cosmicoriginsandroid.model.Section class to support members
 * injections of classes that extend it. This binding delegates to the
 * supertype's members injections.
 */
public final class Section$$InjectAdapter extends Binding<Section>
        implements Provider<Section>, MembersInjector<Section> {
  /**
   * Members binding for ContentImpl, looked up in attach. It stays null until the linker calls
   * attach, so get and injectMembers depend on linking having run first.
   */
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("com.valnezo.cosmicoriginsandroid.model.Section", "members/com.valnezo.cosmicoriginsandroid.model.Section", false, Section.class);
  }

  @Override public void attach(Linker linker) {
    supertype = (Binding<ContentImpl>) linker.requestBinding(
        "members/com.valnezo.cosmicoriginsandroid.model.ContentImpl", Section.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override public Section get() {
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Section object) {
    supertype.injectMembers(object);
  }

}
