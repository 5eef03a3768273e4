/*
 * Memoizes translations by target and text, so concurrent callers asking for the same key share
 * one running job. Finished results, null ones included, go into an access-ordered map capped by
 * entry count and total characters. All access to the maps and the counter holds this instance's
 * lock.
 */
package com.zenrovex.letstalkh.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class TranslationWorkCache(
    private val scope: CoroutineScope,
) {
    /**
     * The true flag orders entries by access, so the first entry is always the least recently used
     * one and is evicted first.
     */
    private val results = object : LinkedHashMap<Key, String?>(32, 0.75f, true) {}
    private val pending = LinkedHashMap<Key, Deferred<String?>>()
    private var characters = 0

    suspend fun get(
        text: String,
        target: String,
        work: suspend () -> String?,
    ): String? {
        val key = Key(target = target, text = text)
        val deferred = synchronized(this) {
            // containsKey is used instead of a null check so that a cached null answer is returned
            // without running work again.
            if (results.containsKey(key)) return results[key]
            // The job starts lazily so it is stored in pending before work runs, and its finally
            // removal cannot come before that insertion.
            pending[key] ?: scope.async(start = CoroutineStart.LAZY) {
                try {
                    val translated = work()
                    synchronized(this@TranslationWorkCache) {
                        val size = text.length + (translated?.length ?: 0)
                        // A 10,000-character text with a 7,000-character translation (17,000) is
                        // returned but never cached.
                        if (size <= MAX_ENTRY_CHARACTERS) {
                            results[key] = translated
                            characters += size
                            while (results.size > MAX_ENTRIES || characters > MAX_TOTAL_CHARACTERS) {
                                val eldest = results.entries.first()
                                characters -= eldest.key.text.length + (eldest.value?.length ?: 0)
                                results.remove(eldest.key)
                            }
                        }
                    }
                    translated
                } finally {
                    // Runs on failure and cancellation too, so the next caller starts fresh work.
                    synchronized(this@TranslationWorkCache) { pending.remove(key) }
                }
            }.also {
                pending[key] = it
                it.start()
            }
        }
        return deferred.await()
    }

    private data class Key(val target: String, val text: String)

    companion object {
        private const val MAX_ENTRIES = 128
        private const val MAX_ENTRY_CHARACTERS = 16_000
        private const val MAX_TOTAL_CHARACTERS = 256_000
    }
}
