/*
 * Builds MainViewModel instances for Dagger. The factory keeps one provider per constructor
 * dependency, and get resolves all four and passes them to newInstance, which calls the view model
 * constructor. create and the public constructor are two equal ways to wire the providers, while
 * newInstance skips providers for callers that already hold the dependencies.
 */
package com.app.aiimglarger.presentation;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.local.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  /**
   * Providers are stored instead of their values, so nothing is resolved until get runs.
   */
  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<AdManager> adManagerProvider;

  public MainViewModel_Factory(Provider<PreferencesManager> preferencesManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider, Provider<AdManager> adManagerProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  @Override
  public MainViewModel get() {
    // Providers are asked in constructor order, preferences first and ads last. Every call to get
    // asks each provider again, so how each provider was bound decides whether two view models
    // share an instance.
    return newInstance(preferencesManagerProvider.get(), purchaseManagerProvider.get(), creditsManagerProvider.get(), adManagerProvider.get());
  }

  public static MainViewModel_Factory create(
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider, Provider<AdManager> adManagerProvider) {
    return new MainViewModel_Factory(preferencesManagerProvider, purchaseManagerProvider, creditsManagerProvider, adManagerProvider);
  }

  public static MainViewModel newInstance(PreferencesManager preferencesManager,
      PurchaseManager purchaseManager, CreditsManager creditsManager, AdManager adManager) {
    return new MainViewModel(preferencesManager, purchaseManager, creditsManager, adManager);
  }
}
