/*
 * Hilt module that supplies app-wide singletons for Gson, an OkHttpClient and PhotoAIService.
 */
package com.app.aiimglarger.di

import com.app.aiimglarger.data.network.PhotoAIService
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /**
     * A connection times out after 30 s and each read after 60 s. The write timeout keeps OkHttp's
     * default.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * PhotoAIService is built with no arguments, so it does not receive the Gson or OkHttpClient
     * provided here.
     */
    @Provides
    @Singleton
    fun providePhotoAIService(): PhotoAIService = PhotoAIService()
}
