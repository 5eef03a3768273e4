/*
 * Reports a failed voice transcription as an IOException that carries only a message.
 */
package com.zenrovex.letstalkh.media

import java.io.IOException

class VoiceTranscriptionException(message: String) : IOException(message)
