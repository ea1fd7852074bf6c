/*
 * Registers Hilt providers that build the credits, billing, purchase, ad and startup objects once
 * per application component, each from the application context and from one another. Hilt resolves
 * the dependency order from the parameters: BillingManager feeds PurchaseManager, CreditsManager
 * feeds AdManager, and AppInitializer receives BillingManager, PurchaseManager and CreditsManager.
 */
package com.app.aiimglarger.di

import android.content.Context

import com.app.aiimglarger.data.ads.AdManager
import com.app.aiimglarger.data.billing.AppInitializer
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object BillingModule {

    @Provides
    @Singleton
    fun provideCreditsManager(@ApplicationContext context: Context): CreditsManager {
        return CreditsManager(context)
    }

    @Provides
    @Singleton
    fun provideBillingManager(@ApplicationContext context: Context): BillingManager {
        return BillingManager(context)
    }

    @Provides
    @Singleton
    fun providePurchaseManager(
        @ApplicationContext context: Context,
        billingManager: BillingManager
    ): PurchaseManager {
        return PurchaseManager(context, billingManager)
    }

    @Provides
    @Singleton
    fun provideAdManager(
        @ApplicationContext context: Context,
        creditsManager: CreditsManager
    ): AdManager {
        return AdManager(context, creditsManager)
    }

    @Provides
    @Singleton
    fun provideAppInitializer(
        billingManager: BillingManager,
        purchaseManager: PurchaseManager,
        creditsManager: CreditsManager
    ): AppInitializer {
        return AppInitializer(billingManager, purchaseManager, creditsManager)
    }
}
