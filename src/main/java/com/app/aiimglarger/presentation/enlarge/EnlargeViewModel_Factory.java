/*
 * Builds EnlargeViewModel instances for Dagger's Factory interface. The constructor only stores
 * six Provider fields. Each get() call pulls one value from every provider and passes them through
 * newInstance to the view model constructor. Because providers are only asked for values inside
 * get(), dependencies are resolved per request for a view model, not when the factory is built.
 * create() and newInstance() are static entry points that do not use the instance fields.
 */
package com.app.aiimglarger.presentation.enlarge;

import android.content.Context;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.repository.HistoryRepository;
import com.app.aiimglarger.util.ImageSaveHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EnlargeViewModel_Factory implements Factory<EnlargeViewModel> {
  /**
   * Providers are kept instead of the values they yield, so whatever each binding returns is
   * fetched again on every get().
   */
  private final Provider<Context> contextProvider;

  private final Provider<ImageSaveHelper> imageSaveHelperProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<AdManager> adManagerProvider;

  public EnlargeViewModel_Factory(Provider<Context> contextProvider,
      Provider<ImageSaveHelper> imageSaveHelperProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    this.contextProvider = contextProvider;
    this.imageSaveHelperProvider = imageSaveHelperProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  @Override
  public EnlargeViewModel get() {
    // Arguments are evaluated left to right, so context is resolved first and the ad manager last.
    // A null provider field throws NullPointerException here rather than in the constructor,
    // because the constructor never dereferences it.
    return newInstance(contextProvider.get(), imageSaveHelperProvider.get(), historyRepositoryProvider.get(), creditsManagerProvider.get(), purchaseManagerProvider.get(), adManagerProvider.get());
  }

  public static EnlargeViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ImageSaveHelper> imageSaveHelperProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    return new EnlargeViewModel_Factory(contextProvider, imageSaveHelperProvider, historyRepositoryProvider, creditsManagerProvider, purchaseManagerProvider, adManagerProvider);
  }

  /**
   * Parameter order must match the EnlargeViewModel constructor exactly, because the six values
   * are passed by position.
   */
  public static EnlargeViewModel newInstance(Context context, ImageSaveHelper imageSaveHelper,
      HistoryRepository historyRepository, CreditsManager creditsManager,
      PurchaseManager purchaseManager, AdManager adManager) {
    return new EnlargeViewModel(context, imageSaveHelper, historyRepository, creditsManager, purchaseManager, adManager);
  }
}
