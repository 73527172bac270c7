/*
 * Lets Dagger's linker create and fill BitmapFactory objects. attach looks up the FileUtils
 * binding by its key, and getDependencies reports it as a members-injection dependency. get builds
 * an object with the no-argument constructor, which gives it a default BitmapPool, and then hands
 * it to injectMembers to set _fileUtils. attach must run before get or injectMembers, because
 * _fileUtils is null until then.
 */
package com.valnezo.cosmicoriginsandroid.image;

import com.valnezo.cosmicoriginsandroid.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapFactory>} implementation which satisfies
 * Dagger's infrastructure requirements to inject instances of
 * BitmapFactory.
 *
 * @see javax.inject.Inject
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory>
    implements Provider<BitmapFactory>, MembersInjector<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;

  public BitmapFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton, in line with BitmapFactory's @Singleton
    // annotation.
    super("com.valnezo.cosmicoriginsandroid.image.BitmapFactory", "members/com.valnezo.cosmicoriginsandroid.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.FileUtils", BitmapFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
  }

}
