/*
 * Produces PurchaseViewModel instances. On each get() call it resolves the billing, purchase and
 * credits providers and passes the results by position to the view model constructor through
 * newInstance.
 */
package com.app.aiimglarger.presentation.purchase;

import com.app.aiimglarger.data.billing.BillingManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PurchaseViewModel_Factory implements Factory<PurchaseViewModel> {
  /**
   * Held unresolved, so no billing object is requested until get() runs.
   */
  private final Provider<BillingManager> billingManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  public PurchaseViewModel_Factory(Provider<BillingManager> billingManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.creditsManagerProvider = creditsManagerProvider;
  }

  @Override
  public PurchaseViewModel get() {
    // Each call fetches from all three providers in order and constructs a new PurchaseViewModel.
    return newInstance(billingManagerProvider.get(), purchaseManagerProvider.get(), creditsManagerProvider.get());
  }

  public static PurchaseViewModel_Factory create(Provider<BillingManager> billingManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider) {
    return new PurchaseViewModel_Factory(billingManagerProvider, purchaseManagerProvider, creditsManagerProvider);
  }

  /**
   * Argument order must match the PurchaseViewModel constructor: billing manager, then purchase
   * manager, then credits manager.
   */
  public static PurchaseViewModel newInstance(BillingManager billingManager,
      PurchaseManager purchaseManager, CreditsManager creditsManager) {
    return new PurchaseViewModel(billingManager, purchaseManager, creditsManager);
  }
}
