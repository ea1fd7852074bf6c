/*
 * Provides the PhotoAIService built by NetworkModule's providePhotoAIService; with no
 * dependencies, one factory instance serves every create call.
 */
package com.app.aiimglarger.di;

import com.app.aiimglarger.data.network.PhotoAIService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvidePhotoAIServiceFactory implements Factory<PhotoAIService> {
  @Override
  public PhotoAIService get() {
    return providePhotoAIService();
  }

  public static NetworkModule_ProvidePhotoAIServiceFactory create() {
    // Returns the holder's single factory rather than constructing a new one.
    return InstanceHolder.INSTANCE;
  }

  public static PhotoAIService providePhotoAIService() {
    // A fresh module call happens on each get; a null result fails the not-null check.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePhotoAIService());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvidePhotoAIServiceFactory INSTANCE = new NetworkModule_ProvidePhotoAIServiceFactory();
  }
}
