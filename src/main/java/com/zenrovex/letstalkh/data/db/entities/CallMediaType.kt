/*
 * Media a call carried; merging picks AUDIO_VIDEO when either snapshot has it.
 */
package com.zenrovex.letstalkh.data.db.entities

enum class CallMediaType {
    AUDIO_ONLY,
    AUDIO_VIDEO,
}
