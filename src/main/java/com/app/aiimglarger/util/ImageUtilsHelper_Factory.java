/*
 * Creates ImageUtilsHelper objects. A stored Context provider is resolved inside get(), and
 * newInstance passes that Context to a new helper.
 */
package com.app.aiimglarger.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageUtilsHelper_Factory implements Factory<ImageUtilsHelper> {
  private final Provider<Context> contextProvider;

  public ImageUtilsHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageUtilsHelper get() {
    // contextProvider.get() is called once per request, so each helper receives the Context the
    // provider returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static ImageUtilsHelper_Factory create(Provider<Context> contextProvider) {
    return new ImageUtilsHelper_Factory(contextProvider);
  }

  public static ImageUtilsHelper newInstance(Context context) {
    return new ImageUtilsHelper(context);
  }
}
