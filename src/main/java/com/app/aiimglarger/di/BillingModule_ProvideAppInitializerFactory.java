/*
 * Builds the AppInitializer binding from a BillingManager, a PurchaseManager and a CreditsManager,
 * each held as a Provider until get runs. get resolves all three and hands them to BillingModule's
 * provideAppInitializer through the static provideAppInitializer, which rejects a null result.
 */
package com.app.aiimglarger.di;

import com.app.aiimglarger.data.billing.AppInitializer;
import com.app.aiimglarger.data.billing.BillingManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BillingModule_ProvideAppInitializerFactory implements Factory<AppInitializer> {
  private final Provider<BillingManager> billingManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  public BillingModule_ProvideAppInitializerFactory(
      Provider<BillingManager> billingManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.creditsManagerProvider = creditsManagerProvider;
  }

  @Override
  public AppInitializer get() {
    // Arguments are resolved left to right, so BillingManager is obtained before PurchaseManager
    // and CreditsManager; if any provider throws, the module method never runs.
    return provideAppInitializer(billingManagerProvider.get(), purchaseManagerProvider.get(), creditsManagerProvider.get());
  }

  public static BillingModule_ProvideAppInitializerFactory create(
      Provider<BillingManager> billingManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider) {
    // create only stores the three providers; nothing is resolved until get is called.
    return new BillingModule_ProvideAppInitializerFactory(billingManagerProvider, purchaseManagerProvider, creditsManagerProvider);
  }

  public static AppInitializer provideAppInitializer(BillingManager billingManager,
      PurchaseManager purchaseManager, CreditsManager creditsManager) {
    return Preconditions.checkNotNullFromProvides(BillingModule.INSTANCE.provideAppInitializer(billingManager, purchaseManager, creditsManager));
  }
}
