/*
 * Signals blocked media as an IOException whose message prefixes the given reason with "Sending
 * blocked:".
 */
package com.zenrovex.letstalkh.security

import java.io.IOException

class MediaSafetyException(reason: String) : IOException("Sending blocked: $reason")
