/*
 * Supplies an AdManager for injection by taking a Context and a CreditsManager from their
 * providers and passing both to BillingModule's provideAdManager. The instance method get goes
 * through the static provideAdManager, which code holding both values can also call directly.
 */
package com.app.aiimglarger.di;

import android.content.Context;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BillingModule_ProvideAdManagerFactory implements Factory<AdManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  public BillingModule_ProvideAdManagerFactory(Provider<Context> contextProvider,
      Provider<CreditsManager> creditsManagerProvider) {
    this.contextProvider = contextProvider;
    this.creditsManagerProvider = creditsManagerProvider;
  }

  @Override
  public AdManager get() {
    // Both providers are read on every call; whether the same Context or CreditsManager comes back
    // each time depends on those providers' own bindings.
    return provideAdManager(contextProvider.get(), creditsManagerProvider.get());
  }

  public static BillingModule_ProvideAdManagerFactory create(
      Provider<Context> contextProvider, Provider<CreditsManager> creditsManagerProvider) {
    return new BillingModule_ProvideAdManagerFactory(contextProvider, creditsManagerProvider);
  }

  public static AdManager provideAdManager(Context context, CreditsManager creditsManager) {
    // A null result from the module method fails here with an exception instead of being handed on
    // as an AdManager.
    return Preconditions.checkNotNullFromProvides(BillingModule.INSTANCE.provideAdManager(context, creditsManager));
  }
}
