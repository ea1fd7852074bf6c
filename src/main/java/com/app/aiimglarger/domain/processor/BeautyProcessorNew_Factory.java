/*
 * Builds a BeautyProcessorNew by calling its constructor with a Context taken from the stored
 * provider each time get runs.
 */
package com.app.aiimglarger.domain.processor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BeautyProcessorNew_Factory implements Factory<BeautyProcessorNew> {
  private final Provider<Context> contextProvider;

  public BeautyProcessorNew_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BeautyProcessorNew get() {
    // Without a scope around this factory, each get yields a new processor.
    return newInstance(contextProvider.get());
  }

  public static BeautyProcessorNew_Factory create(Provider<Context> contextProvider) {
    return new BeautyProcessorNew_Factory(contextProvider);
  }

  public static BeautyProcessorNew newInstance(Context context) {
    // Direct constructor call, so no null check is needed on the result.
    return new BeautyProcessorNew(context);
  }
}
