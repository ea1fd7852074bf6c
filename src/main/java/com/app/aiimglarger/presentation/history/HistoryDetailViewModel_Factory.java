/*
 * Supplies HistoryDetailViewModel instances through Dagger's Factory interface. The constructor
 * only stores six providers. get() resolves each provider and hands the results to newInstance,
 * which calls the view model constructor. The SavedStateHandle provider comes first, so the view
 * model receives its saved state together with the repository, the AI service, the two billing
 * managers and a Context.
 */
package com.app.aiimglarger.presentation.history;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.network.PhotoAIService;
import com.app.aiimglarger.data.repository.HistoryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HistoryDetailViewModel_Factory implements Factory<HistoryDetailViewModel> {
  /**
   * Stored unresolved, so savedStateHandleProvider.get() runs only when get() is called, and each
   * view model receives whatever handle the provider yields at that moment.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  private final Provider<PhotoAIService> photoAIServiceProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<Context> contextProvider;

  public HistoryDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
    this.photoAIServiceProvider = photoAIServiceProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HistoryDetailViewModel get() {
    // Providers are invoked left to right, once each per get(), and every call constructs a new
    // HistoryDetailViewModel. Context is resolved last here, whereas the enlarge factory resolves
    // it first.
    return newInstance(savedStateHandleProvider.get(), historyRepositoryProvider.get(), photoAIServiceProvider.get(), creditsManagerProvider.get(), purchaseManagerProvider.get(), contextProvider.get());
  }

  public static HistoryDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<Context> contextProvider) {
    return new HistoryDetailViewModel_Factory(savedStateHandleProvider, historyRepositoryProvider, photoAIServiceProvider, creditsManagerProvider, purchaseManagerProvider, contextProvider);
  }

  /**
   * Context comes last in this signature, matching the HistoryDetailViewModel constructor. All six
   * parameter types differ, so the compiler rejects any argument placed in the wrong position.
   */
  public static HistoryDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      HistoryRepository historyRepository, PhotoAIService photoAIService,
      CreditsManager creditsManager, PurchaseManager purchaseManager, Context context) {
    return new HistoryDetailViewModel(savedStateHandle, historyRepository, photoAIService, creditsManager, purchaseManager, context);
  }
}
