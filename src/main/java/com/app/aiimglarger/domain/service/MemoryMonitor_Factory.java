/*
 * Supplies MemoryMonitor by reading a Context from the stored provider in get and handing it to
 * the constructor through newInstance.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MemoryMonitor_Factory implements Factory<MemoryMonitor> {
  private final Provider<Context> contextProvider;

  public MemoryMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MemoryMonitor get() {
    // Each call creates a separate monitor; any sharing depends on scoping outside this factory.
    return newInstance(contextProvider.get());
  }

  public static MemoryMonitor_Factory create(Provider<Context> contextProvider) {
    return new MemoryMonitor_Factory(contextProvider);
  }

  public static MemoryMonitor newInstance(Context context) {
    // Static path for building the monitor straight from a Context.
    return new MemoryMonitor(context);
  }
}
