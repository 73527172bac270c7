/*
 * Lets Dagger build FileUtils as a singleton binding; it has no injected fields, so only get is
 * provided, and it just calls the no-argument constructor.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code FileUtils}.
 */
public final class FileUtils$$InjectAdapter extends Binding<com.valnezo.cosmicoriginsandroid.utils.FileUtils> implements Provider<com.valnezo.cosmicoriginsandroid.utils.FileUtils>{

  public FileUtils$$InjectAdapter() {
    super("com.valnezo.cosmicoriginsandroid.utils.FileUtils", "members/com.valnezo.cosmicoriginsandroid.utils.FileUtils", true, com.valnezo.cosmicoriginsandroid.utils.FileUtils.class);
  }

  @Override
  public com.valnezo.cosmicoriginsandroid.utils.FileUtils get() {
    com.valnezo.cosmicoriginsandroid.utils.FileUtils result = new com.valnezo.cosmicoriginsandroid.utils.FileUtils();
    // There are no members to inject, so the new instance is returned as is.
    return result;
  }
}
