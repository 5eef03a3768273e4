/*
 * Builds the single Coil ImageLoader. Each request made through its OkHttp client is rewritten to
 * the app's backend media endpoint. An offline fetcher factory handles Uri data and is given that
 * same rewriting client. GIF and video-frame decoders, a bounded memory cache and a disk cache
 * complete the setup.
 */
package com.zenrovex.letstalkh.di

import android.content.Context
import android.net.Uri
import android.os.Build
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import coil.fetch.Fetcher
import coil.key.Keyer
import coil.memory.MemoryCache
import com.zenrovex.letstalkh.data.network.appBackendEndpoint
import com.zenrovex.letstalkh.media.OfflineImageFetcherFactory
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.IOException
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * Hilt module providing Coil image loader with custom configuration.
 */
@Module
@InstallIn(SingletonComponent::class)
object CoilModule {

    @Provides
    @Singleton
    fun provideImageLoader(
        @ApplicationContext context: Context,
        okHttpClient: OkHttpClient,
        securePreferences: SecurePreferences
    ): ImageLoader {
        // newBuilder derives a client from the injected one, keeping its configuration while
        // adding this interceptor only for image loading.
        val protectedOkHttpClient = okHttpClient.newBuilder()
            .addInterceptor { chain ->
                val originalRequest = chain.request()
                // If mediaUrl returns null for a URL, the request fails with an IOException before
                // any network call. Coil then reports an error instead of loading the original
                // URL.
                val securedUrl = appBackendEndpoint.mediaUrl(originalRequest.url.toString())
                    ?: throw IOException("Unsupported remote image location")
                val securedRequest = originalRequest.newBuilder().url(securedUrl).build()
                chain.proceed(securedRequest)
            }
            .build()

        val offlineFetcherFactory = OfflineImageFetcherFactory(context, protectedOkHttpClient, securePreferences)

        return ImageLoader.Builder(context)
            .okHttpClient(protectedOkHttpClient)
            .components {
                // The same factory object is registered as both the Uri fetcher and the Uri keyer,
                // so fetching and cache keys for Uri come from one object.
                add(offlineFetcherFactory as Fetcher.Factory<Uri>, Uri::class.java)
                add(offlineFetcherFactory as Keyer<Uri>, Uri::class.java)
                // Support GIF decoding
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // API 28 and later use the platform ImageDecoder, which also handles animated
                    // GIFs; older devices fall back to Coil's GifDecoder.
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
                // Support video frame decoding
                add(VideoFrameDecoder.Factory())
            }
            .memoryCache {
                // Takes the smaller of 32 MiB and a tenth of the maximum heap. A 256 MiB heap
                // gives about 25.6 MiB, and a 512 MiB heap is capped at 33,554,432 bytes, so toInt
                // cannot overflow.
                MemoryCache.Builder(context)
                    .maxSizeBytes(minOf(32 * 1024 * 1024L, Runtime.getRuntime().maxMemory() / 10).toInt())
                    .build()
            }
            .diskCache {
                // The disk cache holds up to 128 MiB in an image_cache folder under the app cache
                // directory.
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("image_cache"))
                    .maxSizeBytes(128L * 1024L * 1024L)
                    .build()
            }
            .crossfade(true)
            .build()
    }
}
