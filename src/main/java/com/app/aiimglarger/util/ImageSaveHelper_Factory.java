/*
 * Supplies ImageSaveHelper instances. At each get() call it fetches a Context from the stored
 * provider and constructs a new helper through newInstance.
 */
package com.app.aiimglarger.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageSaveHelper_Factory implements Factory<ImageSaveHelper> {
  private final Provider<Context> contextProvider;

  public ImageSaveHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageSaveHelper get() {
    return newInstance(contextProvider.get());
  }

  public static ImageSaveHelper_Factory create(Provider<Context> contextProvider) {
    return new ImageSaveHelper_Factory(contextProvider);
  }

  /**
   * Static path that builds the helper directly from a Context without using the provider.
   */
  public static ImageSaveHelper newInstance(Context context) {
    return new ImageSaveHelper(context);
  }
}
