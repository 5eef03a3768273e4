package com.zenrovex.letstalkh

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] off the test thread, which is Robolectric's main looper, and lets that looper run until the
 * block ends: Play services tasks, the speech engine and Dispatchers.Main call back on it. [onIdle] runs after
 * each turn of the looper.
 */
fun <T> awaitOnMainLooper(onIdle: () -> Unit = {}, block: suspend CoroutineScope.() -> T): T {
    val work = CoroutineScope(Dispatchers.IO).async(block = block)
    val looper = shadowOf(Looper.getMainLooper())
    while (!work.isCompleted) {
        looper.idle()
        onIdle()
        Thread.sleep(5)
    }
    return runBlocking { work.await() }
}
