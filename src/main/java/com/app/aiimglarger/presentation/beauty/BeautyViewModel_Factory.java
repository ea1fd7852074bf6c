/*
 * Creates BeautyViewModel instances for Dagger from ten providers held as fields, one per
 * constructor argument. get resolves all ten in declaration order and passes the results to
 * newInstance, which calls the constructor, and create is a static alias for the factory
 * constructor. Besides the services it shares with the image adjust factory, it adds a beauty
 * processor and a face detection service and has no filter preset or LUT manager.
 */
package com.app.aiimglarger.presentation.beauty;

import android.content.Context;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.network.PhotoAIService;
import com.app.aiimglarger.data.repository.HistoryRepository;
import com.app.aiimglarger.domain.processor.BeautyProcessorNew;
import com.app.aiimglarger.domain.service.FaceDetectionService;
import com.app.aiimglarger.domain.service.MemoryMonitor;
import com.app.aiimglarger.util.ImageUtilsHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BeautyViewModel_Factory implements Factory<BeautyViewModel> {
  private final Provider<Context> contextProvider;

  /**
   * Typed to BeautyProcessorNew, so the binding must supply one. Switching processor types means
   * changing this field, both parameter lists and newInstance together.
   */
  private final Provider<BeautyProcessorNew> beautyProcessorProvider;

  private final Provider<FaceDetectionService> faceDetectionServiceProvider;

  private final Provider<ImageUtilsHelper> imageUtilsProvider;

  private final Provider<PhotoAIService> photoAIServiceProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  private final Provider<MemoryMonitor> memoryMonitorProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<AdManager> adManagerProvider;

  public BeautyViewModel_Factory(Provider<Context> contextProvider,
      Provider<BeautyProcessorNew> beautyProcessorProvider,
      Provider<FaceDetectionService> faceDetectionServiceProvider,
      Provider<ImageUtilsHelper> imageUtilsProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<MemoryMonitor> memoryMonitorProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    // Only stores the providers and resolves nothing, so a binding that cannot be built shows up
    // later, on the first get.
    this.contextProvider = contextProvider;
    this.beautyProcessorProvider = beautyProcessorProvider;
    this.faceDetectionServiceProvider = faceDetectionServiceProvider;
    this.imageUtilsProvider = imageUtilsProvider;
    this.photoAIServiceProvider = photoAIServiceProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
    this.memoryMonitorProvider = memoryMonitorProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  @Override
  public BeautyViewModel get() {
    // Face detection is resolved third, right after the beauty processor. All ten lookups finish
    // before the view model constructor runs, so a failure in any provider leaves no view model
    // behind, and every call repeats the lookups.
    return newInstance(contextProvider.get(), beautyProcessorProvider.get(), faceDetectionServiceProvider.get(), imageUtilsProvider.get(), photoAIServiceProvider.get(), historyRepositoryProvider.get(), memoryMonitorProvider.get(), creditsManagerProvider.get(), purchaseManagerProvider.get(), adManagerProvider.get());
  }

  public static BeautyViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BeautyProcessorNew> beautyProcessorProvider,
      Provider<FaceDetectionService> faceDetectionServiceProvider,
      Provider<ImageUtilsHelper> imageUtilsProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<MemoryMonitor> memoryMonitorProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    return new BeautyViewModel_Factory(contextProvider, beautyProcessorProvider, faceDetectionServiceProvider, imageUtilsProvider, photoAIServiceProvider, historyRepositoryProvider, memoryMonitorProvider, creditsManagerProvider, purchaseManagerProvider, adManagerProvider);
  }

  /**
   * Arguments reach the constructor by position in exactly this order. A change to the view
   * model's parameter list must be copied into the fields, both constructors, get and this method.
   */
  public static BeautyViewModel newInstance(Context context, BeautyProcessorNew beautyProcessor,
      FaceDetectionService faceDetectionService, ImageUtilsHelper imageUtils,
      PhotoAIService photoAIService, HistoryRepository historyRepository, MemoryMonitor memoryMonitor,
      CreditsManager creditsManager, PurchaseManager purchaseManager, AdManager adManager) {
    return new BeautyViewModel(context, beautyProcessor, faceDetectionService, imageUtils, photoAIService, historyRepository, memoryMonitor, creditsManager, purchaseManager, adManager);
  }
}
