package com.zenrovex.letstalkh

import coil.ImageLoader
import coil.ImageLoaderFactory
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.diagnostics.AppDiagnostics
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * The manifest's application. Hilt injects the chat repository and the image loader before
 * onCreate's body runs; Coil's singleton loader is the injected one (CoilModule).
 */
@HiltAndroidApp
class LetsTalkhApplication : Hilt_LetsTalkhApplication(), ImageLoaderFactory {

    @Inject
    lateinit var chatRepository: ChatRepository
    @Inject
    lateinit var imageLoader: ImageLoader

    override fun onCreate() {
        super.onCreate()
        // A crash is recorded for the diagnostics report, then handed to the default handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            AppDiagnostics.recordCrash(this, error)
            previous?.uncaughtException(thread, error)
        }
        AppDiagnostics.importLegacyCrash(this)
    }

    override fun newImageLoader(): ImageLoader = imageLoader
}
