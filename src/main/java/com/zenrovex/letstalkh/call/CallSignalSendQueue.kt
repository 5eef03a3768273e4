/*
 * Serializes signalling sends per peer: enqueue chains each new job onto that peer's last one, so
 * sends to one peer run in call order while different peers proceed independently.
 */
package com.zenrovex.letstalkh.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A single ordered pipeline per peer: each send waits for the previous one. */
class CallSignalSendQueue(private val scope: CoroutineScope) {
    private val lock = Any()
    private val pending = mutableMapOf<String, Job>()

    fun enqueue(peerId: String, send: suspend () -> Unit): Job = synchronized(lock) {
        val previous = pending[peerId]
        // It starts lazily so it is stored and given its completion handler before it can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            previous?.join()
            send()
        }
        pending[peerId] = job
        job.invokeOnCompletion {
            synchronized(lock) { if (pending[peerId] === job) pending.remove(peerId) }
        }
        job.start()
        job
    }
}
