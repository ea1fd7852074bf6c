/*
 * Fills the two dependency fields of an already constructed MainActivity from Dagger providers.
 * injectMembers pulls one value from each provider and hands it to the matching static method,
 * which writes the activity field directly; nothing here creates the activity itself.
 */
package com.app.aiimglarger.presentation;

import com.app.aiimglarger.data.billing.AppInitializer;
import com.app.aiimglarger.util.ImagePickerHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ImagePickerHelper> imagePickerHelperProvider;

  private final Provider<AppInitializer> appInitializerProvider;

  public MainActivity_MembersInjector(Provider<ImagePickerHelper> imagePickerHelperProvider,
      Provider<AppInitializer> appInitializerProvider) {
    this.imagePickerHelperProvider = imagePickerHelperProvider;
    this.appInitializerProvider = appInitializerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<ImagePickerHelper> imagePickerHelperProvider,
      Provider<AppInitializer> appInitializerProvider) {
    return new MainActivity_MembersInjector(imagePickerHelperProvider, appInitializerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The image picker helper is fetched and assigned before the initializer's provider is asked,
    // so if that provider throws, the first field is already set and the second is not.
    injectImagePickerHelper(instance, imagePickerHelperProvider.get());
    injectAppInitializer(instance, appInitializerProvider.get());
  }

  public static void injectImagePickerHelper(MainActivity instance,
      ImagePickerHelper imagePickerHelper) {
    // The assignment is direct, so the field must be visible to this package and not private.
    instance.imagePickerHelper = imagePickerHelper;
  }

  public static void injectAppInitializer(MainActivity instance, AppInitializer appInitializer) {
    instance.appInitializer = appInitializer;
  }
}
