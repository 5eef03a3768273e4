package com.zenrovex.letstalkh.media

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.zenrovex.letstalkh.data.AppSetting
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Translates received message text on the device using ML Kit. Language
 * detection and translation run locally; the needed translation models are
 * downloaded on first use for a language.
 */
@Singleton
class LocalMessageTranslator @Inject constructor() {

    // App-lifetime scope for model downloads: callers only await the shared
    // Deferred, so cancelling a caller's wait doesn't cancel the download.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val identifier: LanguageIdentifier by lazy { LanguageIdentification.getClient() }
    private val cache = TranslationWorkCache(scope)

    // At most two ML Kit jobs (detection or translation) run at the same time.
    private val workers = Semaphore(2)

    // One translator per language pair, in access order; idle ones are closed
    // once more than 8 are open.
    private val clients = LinkedHashMap<String, PairClient>(8, 0.75f, true)
    private val downloads = mutableMapOf<String, Deferred<Unit>>()

    private val conditions: DownloadConditions =
        DownloadConditions.Builder().build() // allow any network

    private fun mlkitLang(name: String): String? {
        // An unknown name is passed on as if it were already a language tag.
        val tag = AppSetting.languageTags[name] ?: name
        return TranslateLanguage.fromLanguageTag(tag)
    }

    /** Downloads the English and the target-language models in the background. */
    fun prepare(targetName: String) {
        val target = mlkitLang(targetName) ?: return
        scope.launch {
            // runCatching keeps one failed download from skipping the other. distinct() avoids
            // fetching English twice.
            listOf("en", target).distinct().forEach { tag -> runCatching { download(tag).await() } }
        }
    }

    /** One in-flight download per language; returns the (app-scoped) Deferred so
     *  callers can await it (and cancelling OUR wait can't cancel the fetch). */
    private fun download(tag: String): Deferred<Unit> {
        synchronized(downloads) {
            // A Deferred that failed or was cancelled reports isCancelled, so the next call starts
            // a new download. A completed one is returned as is.
            downloads[tag]?.let { if (!it.isCancelled) return it }
            return scope.async<Unit> {
                val dl = RemoteModelManager.getInstance()
                    .download(TranslateRemoteModel.Builder(tag).build(), conditions)
                await(dl)
            }.also { downloads[tag] = it }
        }
    }

    /**
     * Translates [text] into [targetName] (a language name such as "Spanish"). Returns null
     * when it can't/needn't translate (already that language), else the translated string.
     * The work is shared through [cache].
     */
    suspend fun translate(
        text: String,
        targetName: String,
        phase: (String) -> Unit = {},
    ): String? {
        if (text.isBlank()) return null
        val target = mlkitLang(targetName) ?: return null

        return cache.get(text, target) {
            // 1) Language detection.
            phase("Detecting language…")
            val source = workers.withPermit {
                val label = await(identifier.identifyLanguage(text))
                TranslateLanguage.fromLanguageTag(label)
            }
            // A label that TranslateLanguage doesn't support maps to null.
            if (source == null || source == target) return@get null // unknown or already the target

            // 2) Open (or reuse) a translator for this language pair.
            val pair = synchronized(clients) {
                // For example, "es:en" for Spanish to English.
                val key = "$source:$target"
                clients.getOrPut(key) {
                    PairClient(
                        Translation.getClient(
                            TranslatorOptions.Builder().setSourceLanguage(source).setTargetLanguage(target).build()
                        )
                    )
                }.also { it.users++ }
            }

            // The finally block always decrements users, even on failure or cancellation, so the
            // pair can be evicted later.
            try {
                // 3) Fetch the model once per pair; the preparation is app-scoped and
                //    shared, so cancelling this wait doesn't cancel it.
                val deferred = synchronized(pair) {
                    // Same reuse rule as download(): a failed or cancelled preparation is replaced
                    // on the next call.
                    pair.preparation?.takeUnless { it.isCancelled } ?: scope.async<Unit> {
                        await(pair.translator.downloadModelIfNeeded(conditions))
                    }.also { pair.preparation = it }
                }
                if (!deferred.isCompleted) phase("Preparing translation language…")
                deferred.await()
                phase("Translating…")

                workers.withPermit {
                    // Calls on the same translator run one at a time. Different pairs can still
                    // run in parallel, up to the two permits.
                    pair.mutex.withLock { await(pair.translator.translate(text)) }
                }
            } finally {
                synchronized(clients) {
                    pair.users--
                    // Close idle translators, least recently used first.
                    val iterator = clients.entries.iterator()
                    while (clients.size > 8 && iterator.hasNext()) {
                        val entry = iterator.next()
                        // Only translators with no active callers are closed. The users count is
                        // changed only under the clients lock, so a translator can't be closed
                        // while a caller holds it.
                        if (entry.value.users == 0) {
                            val preparation = entry.value.preparation
                            // A translator whose model fetch is still running stays open even when
                            // idle, so more than 8 clients can remain open until those fetches
                            // finish.
                            if (preparation != null && preparation.isActive) continue
                            iterator.remove()
                            entry.value.translator.close()
                        }
                    }
                }
            }
        }
    }

    /** Bridge the Play-services [Task] onto a suspending call. */
    private suspend fun <T> await(task: Task<T>): T = suspendCancellableCoroutine { cont ->
        task.addOnSuccessListener { if (cont.isActive) cont.resume(it) }
        // The isActive checks skip resuming a coroutine that was already cancelled.
        task.addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
        task.addOnCanceledListener { cont.cancel() }
    }

    private class PairClient(val translator: Translator) {
        /**
         * Guarded by this PairClient's own lock.
         */
        var preparation: Deferred<Unit>? = null
        /**
         * Guarded by the clients lock.
         */
        var users = 0
        val mutex = Mutex()
    }
}
