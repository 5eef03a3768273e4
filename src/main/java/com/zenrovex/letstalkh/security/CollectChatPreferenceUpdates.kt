/*
 * Turns preference changes into a stream of nanoTime ticks: one when collection starts, one per
 * change, and the listener is unregistered once the producer closes.
 */
package com.zenrovex.letstalkh.security

import android.content.SharedPreferences
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun SecurePreferences.collectChatPreferenceUpdates(scope: ProducerScope<Long>) {
    // trySend never suspends, so a tick is dropped if the channel cannot accept it.
    val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> scope.trySend(System.nanoTime())}
    prefs.registerOnSharedPreferenceChangeListener(listener)


    // إرسال قيمة أولية عند بدء التجميع
    scope.trySend(System.nanoTime())

    // إلغاء تسجيل المستمع عند إغلاق المنتج
    scope.awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
