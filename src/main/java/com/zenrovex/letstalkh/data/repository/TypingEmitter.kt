/*
 * Turns draft edits into typing signals. The first active input sends true, further input in the
 * same draft resends at most every two seconds, and each input restarts an idle timer that calls
 * stop. stop sends false only if some true send was accepted, then resets the draft state.
 */
package com.zenrovex.letstalkh.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Typing emitter for drafts: throttles active signals and stops after an idle period. */
class TypingEmitter(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val send: (Boolean) -> Boolean,
    private val idleMillis: Long = 4_000,
) {
    private var idle: Job? = null
    private var sentActive = false
    private var lastAttempt: Long? = null
    private var draftActive = false

    fun input(active: Boolean) {
        if (!active) {
            stop()
            return
        }
        val continuing = draftActive
        draftActive = true
        val current = now(); val last = lastAttempt
        // For example, inputs at 0, 1500 and 2100 ms send at 0 and 2100.
        if (!continuing || last == null || current - last >= 2_000) {
            lastAttempt = current
            val accepted = send(true); sentActive = sentActive || accepted
        }
        idle?.cancel(); idle = scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { delay(idleMillis); stop() }
    }

    fun stop() {
        idle?.cancel(); idle = null; if (sentActive) send(false)
        draftActive = false; sentActive = false; lastAttempt = null
    }
}
