/*
 * Builds BatchUpscaleViewModel instances from three providers: a context, an image save helper and
 * the purchase manager. get resolves each one and forwards them to newInstance, which calls the
 * view model constructor. Unlike the other view model factories here, it takes no ad or credits
 * dependency.
 */
package com.app.aiimglarger.presentation.batch;

import android.content.Context;

import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.util.ImageSaveHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BatchUpscaleViewModel_Factory implements Factory<BatchUpscaleViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ImageSaveHelper> imageSaveHelperProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  public BatchUpscaleViewModel_Factory(Provider<Context> contextProvider,
      Provider<ImageSaveHelper> imageSaveHelperProvider,
      Provider<PurchaseManager> purchaseManagerProvider) {
    this.contextProvider = contextProvider;
    this.imageSaveHelperProvider = imageSaveHelperProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
  }

  @Override
  public BatchUpscaleViewModel get() {
    // Providers are resolved in constructor order and again on every get, so each view model
    // receives whatever its bindings return at that moment.
    return newInstance(contextProvider.get(), imageSaveHelperProvider.get(), purchaseManagerProvider.get());
  }

  public static BatchUpscaleViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ImageSaveHelper> imageSaveHelperProvider,
      Provider<PurchaseManager> purchaseManagerProvider) {
    return new BatchUpscaleViewModel_Factory(contextProvider, imageSaveHelperProvider, purchaseManagerProvider);
  }

  public static BatchUpscaleViewModel newInstance(Context context,
      ImageSaveHelper imageSaveHelper, PurchaseManager purchaseManager) {
    return new BatchUpscaleViewModel(context, imageSaveHelper, purchaseManager);
  }
}
