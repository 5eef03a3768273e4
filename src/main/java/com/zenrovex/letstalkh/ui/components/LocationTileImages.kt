/*
 * Builds one process-wide Coil ImageLoader for map tiles, lazily on first use, with double-checked
 * locking. Requests go through an OkHttp client with fixed timeouts and a custom factory that acts
 * as both fetcher and cache keyer. Tiles are cached in a bounded memory cache and a disk cache
 * honouring HTTP cache headers.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.net.Uri

import coil.ImageLoader
import coil.disk.DiskCache
import coil.fetch.Fetcher
import coil.key.Keyer
import coil.memory.MemoryCache

import com.zenrovex.letstalkh.media.OfflineImageFetcherFactory
import com.zenrovex.letstalkh.security.SecurePreferences

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Lazily built, shared [ImageLoader] for location map tiles, with its own memory and
 * disk cache.
 */
internal object LocationTileImages {
    /**
     * Volatile lets the unlocked fast path in get see a loader published by another thread.
     */
    @Volatile private var loader: ImageLoader? = null

    /**
     * Only applicationContext is used, so the singleton holds no Activity.
     */
    fun get(context: Context): ImageLoader {
        loader?.let { return it }
        synchronized(this) {
            // A dedicated OkHttp client for tile requests.
            val client =
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
            val factory =
                OfflineImageFetcherFactory(
                    context = context.applicationContext,
                    client = client,
                    preferences = SecurePreferences(context.applicationContext),
                    publicTiles = true,
                )
            // Second check under the lock: if another thread built the loader meanwhile, it is
            // returned and the client and factory just built are discarded.
            loader?.let { return it }
            return ImageLoader.Builder(context.applicationContext)
                .okHttpClient(client)
                // The same factory serves as both fetcher and keyer for Uri requests.
                .components {
                    // The factory must implement both interfaces, or these casts throw
                    // ClassCastException.
                    add(factory as Fetcher.Factory<Uri>)
                    add(factory as Keyer<Uri>)
                }
                // Bounded memory cache plus a disk cache under cacheDir/location_tiles.
                .memoryCache { createMemoryCache(context) }
                .diskCache { createDiskCache(context) }
                .respectCacheHeaders(true)
                .build()
                .also { loader = it }
        }
    }

    /**
     * Caps decoded tiles in memory at 8 MiB.
     */
    private fun createMemoryCache(context: Context): MemoryCache =
        MemoryCache.Builder(context.applicationContext)
            .maxSizeBytes(8 * 1024 * 1024)
            .build()

    /**
     * Caps tiles on disk at 64 MiB.
     */
    private fun createDiskCache(context: Context): DiskCache =
        DiskCache.Builder()
            .directory(context.cacheDir.resolve("location_tiles"))
            .maxSizeBytes(64L * 1024 * 1024)
            .build()
}
