/*
 * Supplies ImageAdjustViewModel instances to Dagger by holding eleven providers, one per
 * constructor argument, and resolving all of them on every get. Control runs from get to
 * newInstance to the view model constructor, and the arguments are passed by position in field
 * order: context, adjust processor, image utilities, photo AI service, history, memory monitor,
 * filter presets, LUT manager, credits, purchases and ads. create only forwards to the
 * constructor, and newInstance lets a caller build the view model from dependencies it already
 * holds.
 */
package com.app.aiimglarger.presentation.adjust;

import android.content.Context;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.network.PhotoAIService;
import com.app.aiimglarger.data.repository.HistoryRepository;
import com.app.aiimglarger.domain.processor.ImageAdjustProcessor;
import com.app.aiimglarger.domain.service.FilterPresetManager;
import com.app.aiimglarger.domain.service.LUTManager;
import com.app.aiimglarger.domain.service.MemoryMonitor;
import com.app.aiimglarger.util.ImageUtilsHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageAdjustViewModel_Factory implements Factory<ImageAdjustViewModel> {
  /**
   * The context provider is resolved like any other dependency, and its binding, not this factory,
   * fixes which context comes back.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ImageAdjustProcessor> adjustProcessorProvider;

  private final Provider<ImageUtilsHelper> imageUtilsProvider;

  private final Provider<PhotoAIService> photoAIServiceProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  private final Provider<MemoryMonitor> memoryMonitorProvider;

  private final Provider<FilterPresetManager> filterPresetManagerProvider;

  private final Provider<LUTManager> lutManagerProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<AdManager> adManagerProvider;

  public ImageAdjustViewModel_Factory(Provider<Context> contextProvider,
      Provider<ImageAdjustProcessor> adjustProcessorProvider,
      Provider<ImageUtilsHelper> imageUtilsProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<MemoryMonitor> memoryMonitorProvider,
      Provider<FilterPresetManager> filterPresetManagerProvider,
      Provider<LUTManager> lutManagerProvider, Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    // Only stores the providers and creates no dependency, so building the factory costs little
    // even though the view model needs eleven collaborators.
    this.contextProvider = contextProvider;
    this.adjustProcessorProvider = adjustProcessorProvider;
    this.imageUtilsProvider = imageUtilsProvider;
    this.photoAIServiceProvider = photoAIServiceProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
    this.memoryMonitorProvider = memoryMonitorProvider;
    this.filterPresetManagerProvider = filterPresetManagerProvider;
    this.lutManagerProvider = lutManagerProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  @Override
  public ImageAdjustViewModel get() {
    // All eleven providers are queried in field order before the constructor runs, so an exception
    // from any one of them stops construction and no view model is returned. Each call repeats all
    // eleven lookups.
    return newInstance(contextProvider.get(), adjustProcessorProvider.get(), imageUtilsProvider.get(), photoAIServiceProvider.get(), historyRepositoryProvider.get(), memoryMonitorProvider.get(), filterPresetManagerProvider.get(), lutManagerProvider.get(), creditsManagerProvider.get(), purchaseManagerProvider.get(), adManagerProvider.get());
  }

  public static ImageAdjustViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ImageAdjustProcessor> adjustProcessorProvider,
      Provider<ImageUtilsHelper> imageUtilsProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<MemoryMonitor> memoryMonitorProvider,
      Provider<FilterPresetManager> filterPresetManagerProvider,
      Provider<LUTManager> lutManagerProvider, Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    return new ImageAdjustViewModel_Factory(contextProvider, adjustProcessorProvider, imageUtilsProvider, photoAIServiceProvider, historyRepositoryProvider, memoryMonitorProvider, filterPresetManagerProvider, lutManagerProvider, creditsManagerProvider, purchaseManagerProvider, adManagerProvider);
  }

  /**
   * Arguments go straight to the constructor in this order. To add or reorder a view model
   * dependency, change the fields, both parameter lists, get and this method together.
   */
  public static ImageAdjustViewModel newInstance(Context context,
      ImageAdjustProcessor adjustProcessor, ImageUtilsHelper imageUtils,
      PhotoAIService photoAIService, HistoryRepository historyRepository,
      MemoryMonitor memoryMonitor, FilterPresetManager filterPresetManager, LUTManager lutManager,
      CreditsManager creditsManager, PurchaseManager purchaseManager, AdManager adManager) {
    return new ImageAdjustViewModel(context, adjustProcessor, imageUtils, photoAIService, historyRepository, memoryMonitor, filterPresetManager, lutManager, creditsManager, purchaseManager, adManager);
  }
}
