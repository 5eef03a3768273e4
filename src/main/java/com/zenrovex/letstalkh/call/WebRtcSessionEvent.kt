/*
 * Pairs any value with a Long generation number.
 */
package com.zenrovex.letstalkh.call

/**
 * Equality and copy cover both the generation and the value.
 */
internal data class WebRtcSessionEvent<T>(
    val generation: Long,
    val value: T
)
