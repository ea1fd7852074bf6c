/*
 * Yields a CreditsManager for injection: get fetches a Context from the stored provider and passes
 * it to BillingModule's provideCreditsManager via the static provideCreditsManager.
 */
package com.app.aiimglarger.di;

import android.content.Context;

import com.app.aiimglarger.data.billing.CreditsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BillingModule_ProvideCreditsManagerFactory implements Factory<CreditsManager> {
  private final Provider<Context> contextProvider;

  public BillingModule_ProvideCreditsManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CreditsManager get() {
    return provideCreditsManager(contextProvider.get());
  }

  public static BillingModule_ProvideCreditsManagerFactory create(
      Provider<Context> contextProvider) {
    // No Context is requested at construction; the provider is read only when get runs.
    return new BillingModule_ProvideCreditsManagerFactory(contextProvider);
  }

  public static CreditsManager provideCreditsManager(Context context) {
    // Callers that already hold a Context can use this without a factory; a null return fails the
    // not-null check.
    return Preconditions.checkNotNullFromProvides(BillingModule.INSTANCE.provideCreditsManager(context));
  }
}
