package com.zenrovex.letstalkh.data.repository

import kotlin.jvm.internal.Ref

/** Marks that a sender key was queued. */
internal suspend fun ChatRepository.markSenderKeyQueued(anyQueued: Ref.BooleanRef) {
    // Only ever sets the flag to true and never resets it.
    anyQueued.element = true
}
