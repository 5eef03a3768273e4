/*
 * Flags the shared boolean holder as queued by setting its element to true.
 */
package com.zenrovex.letstalkh.data.repository

import kotlin.jvm.internal.Ref

private suspend fun markQueued(queued: Ref.BooleanRef, ) {
                        queued.element = true
                    }
