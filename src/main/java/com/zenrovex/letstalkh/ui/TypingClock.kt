/*
 * Supplies milliseconds since boot from elapsedRealtime, which wall-clock changes do not affect.
 */
package com.zenrovex.letstalkh.ui

import android.os.SystemClock

private object TypingClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
