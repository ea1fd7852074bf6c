/*
 * Creates ImageAdjustProcessor instances for injection by reading a Context from the provider in
 * get and passing it to the constructor through newInstance.
 */
package com.app.aiimglarger.domain.processor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageAdjustProcessor_Factory implements Factory<ImageAdjustProcessor> {
  private final Provider<Context> contextProvider;

  public ImageAdjustProcessor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageAdjustProcessor get() {
    // Each call constructs a separate processor; sharing one needs a scope applied outside this
    // class.
    return newInstance(contextProvider.get());
  }

  public static ImageAdjustProcessor_Factory create(Provider<Context> contextProvider) {
    return new ImageAdjustProcessor_Factory(contextProvider);
  }

  public static ImageAdjustProcessor newInstance(Context context) {
    // The constructor cannot return null, so no null check wraps it.
    return new ImageAdjustProcessor(context);
  }
}
