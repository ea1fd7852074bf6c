/*
 * Produces a BillingManager from a Context by delegating to BillingModule's provideBillingManager,
 * with the Context fetched from its provider on each get call.
 */
package com.app.aiimglarger.di;

import android.content.Context;

import com.app.aiimglarger.data.billing.BillingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BillingModule_ProvideBillingManagerFactory implements Factory<BillingManager> {
  private final Provider<Context> contextProvider;

  public BillingModule_ProvideBillingManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BillingManager get() {
    return provideBillingManager(contextProvider.get());
  }

  public static BillingModule_ProvideBillingManagerFactory create(
      Provider<Context> contextProvider) {
    return new BillingModule_ProvideBillingManagerFactory(contextProvider);
  }

  public static BillingManager provideBillingManager(Context context) {
    // A null from the module method raises an exception here rather than reaching code that
    // injects BillingManager.
    return Preconditions.checkNotNullFromProvides(BillingModule.INSTANCE.provideBillingManager(context));
  }
}
