/*
 * Builds two parallel network chains, each made of an OkHttp client feeding a Retrofit instance
 * that produces a LetsTalkhApi. Both chains point at BuildConfig.API_BASE_URL and carry the same
 * AuthInterceptor. The unqualified chain serves general calls, while the chain tagged with
 * MediaUploadClient differs only in its timeouts. Every binding is a singleton, so each chain is
 * built once per application component.
 */
package com.zenrovex.letstalkh.di

import com.zenrovex.letstalkh.BuildConfig
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Redirects are not followed, so a 3xx response comes back to the caller as is instead of
     * being reissued. Connect, read and write are each capped at 30 seconds.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .followRedirects(false)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun provideLetsTalkhApi(retrofit: Retrofit): LetsTalkhApi =
        retrofit.create(LetsTalkhApi::class.java)

    /**
     * Cliente dedicado a uploads de mídia. Timeouts mais longos que o cliente
     * geral acima, com a mesma `AuthInterceptor`.
     */
    @Provides
    @Singleton
    @MediaUploadClient
    fun provideMediaOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .followRedirects(false)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .addInterceptor(authInterceptor)
            .build()

    /**
     * The qualifier must appear on both the provider and its parameter. Without it on the
     * parameter, this Retrofit would be built over the general 30-second client instead of the
     * media one, which has no overall call timeout.
     */
    @Provides
    @Singleton
    @MediaUploadClient
    fun provideMediaRetrofit(@MediaUploadClient client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    @MediaUploadClient
    fun provideMediaLetsTalkhApi(@MediaUploadClient retrofit: Retrofit): LetsTalkhApi =
        retrofit.create(LetsTalkhApi::class.java)
}
