/*
 * Sets the shared Ref.BooleanRef flag to true, so whoever holds that reference sees it marked.
 */
package com.zenrovex.letstalkh.data.repository

import kotlin.jvm.internal.Ref

suspend fun markStatusReplyQueued(queued: Ref.BooleanRef) {
    queued.element = true
}
