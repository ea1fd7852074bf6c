/*
 * Creates a PurchaseManager that needs both a Context and a BillingManager, each supplied by its
 * own provider. get resolves both and delegates to BillingModule's providePurchaseManager through
 * the static providePurchaseManager.
 */
package com.app.aiimglarger.di;

import android.content.Context;

import com.app.aiimglarger.data.billing.BillingManager;
import com.app.aiimglarger.data.billing.PurchaseManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BillingModule_ProvidePurchaseManagerFactory implements Factory<PurchaseManager> {
  private final Provider<Context> contextProvider;

  private final Provider<BillingManager> billingManagerProvider;

  public BillingModule_ProvidePurchaseManagerFactory(Provider<Context> contextProvider,
      Provider<BillingManager> billingManagerProvider) {
    this.contextProvider = contextProvider;
    this.billingManagerProvider = billingManagerProvider;
  }

  @Override
  public PurchaseManager get() {
    // Context is resolved first, then BillingManager; both are fetched on each call, so reuse of
    // one BillingManager across calls rests on that provider's binding.
    return providePurchaseManager(contextProvider.get(), billingManagerProvider.get());
  }

  public static BillingModule_ProvidePurchaseManagerFactory create(
      Provider<Context> contextProvider, Provider<BillingManager> billingManagerProvider) {
    return new BillingModule_ProvidePurchaseManagerFactory(contextProvider, billingManagerProvider);
  }

  public static PurchaseManager providePurchaseManager(Context context,
      BillingManager billingManager) {
    // A null result from the module is rejected with an exception.
    return Preconditions.checkNotNullFromProvides(BillingModule.INSTANCE.providePurchaseManager(context, billingManager));
  }
}
