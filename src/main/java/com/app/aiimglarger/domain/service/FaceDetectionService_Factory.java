/*
 * Supplies FaceDetectionService by constructing it with a Context obtained from the stored
 * provider whenever get is called.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FaceDetectionService_Factory implements Factory<FaceDetectionService> {
  private final Provider<Context> contextProvider;

  public FaceDetectionService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FaceDetectionService get() {
    // The Context is looked up per call, not cached at construction.
    return newInstance(contextProvider.get());
  }

  public static FaceDetectionService_Factory create(Provider<Context> contextProvider) {
    return new FaceDetectionService_Factory(contextProvider);
  }

  public static FaceDetectionService newInstance(Context context) {
    // Static entry point that builds the service from a Context without any factory instance.
    return new FaceDetectionService(context);
  }
}
