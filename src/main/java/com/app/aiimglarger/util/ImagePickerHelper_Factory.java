/*
 * Builds ImagePickerHelper objects from a Context provider. The Context is fetched only when get()
 * runs, and each call yields a new helper through newInstance.
 */
package com.app.aiimglarger.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImagePickerHelper_Factory implements Factory<ImagePickerHelper> {
  private final Provider<Context> contextProvider;

  public ImagePickerHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImagePickerHelper get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Returns a new factory on every call, unlike HomeViewModel_Factory's shared holder instance.
   */
  public static ImagePickerHelper_Factory create(Provider<Context> contextProvider) {
    return new ImagePickerHelper_Factory(contextProvider);
  }

  public static ImagePickerHelper newInstance(Context context) {
    return new ImagePickerHelper(context);
  }
}
