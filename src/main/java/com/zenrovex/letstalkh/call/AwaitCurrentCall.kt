/*
 * Suspends until privateCalls.currentCall first emits null, then returns that null.
 */
package com.zenrovex.letstalkh.call

import kotlinx.coroutines.flow.first

private suspend fun GroupCallManager.awaitCurrentCall() =
    privateCalls.currentCall.first { it == null }
