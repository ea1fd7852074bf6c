/*
 * Produces FilterPresetManager instances by passing the provider's Context to the constructor in
 * get, through the static newInstance.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilterPresetManager_Factory implements Factory<FilterPresetManager> {
  private final Provider<Context> contextProvider;

  public FilterPresetManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FilterPresetManager get() {
    // Every call yields a newly constructed manager unless a scope wraps this factory.
    return newInstance(contextProvider.get());
  }

  public static FilterPresetManager_Factory create(Provider<Context> contextProvider) {
    return new FilterPresetManager_Factory(contextProvider);
  }

  public static FilterPresetManager newInstance(Context context) {
    // Usable directly by code that already has a Context.
    return new FilterPresetManager(context);
  }
}
