/*
 * Builds LUTManager objects, each from a Context drawn from the provider when get runs, via
 * newInstance.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LUTManager_Factory implements Factory<LUTManager> {
  private final Provider<Context> contextProvider;

  public LUTManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LUTManager get() {
    // A new LUTManager is constructed on every call here.
    return newInstance(contextProvider.get());
  }

  public static LUTManager_Factory create(Provider<Context> contextProvider) {
    return new LUTManager_Factory(contextProvider);
  }

  public static LUTManager newInstance(Context context) {
    // Plain constructor call; no null check is applied.
    return new LUTManager(context);
  }
}
