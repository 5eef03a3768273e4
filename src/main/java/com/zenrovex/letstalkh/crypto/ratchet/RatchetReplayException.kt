/*
 * Thrown by receive when a packet reuses a bootstrap ephemeral key it has already seen.
 */
package com.zenrovex.letstalkh.crypto.ratchet

class RatchetReplayException : SecurityException("Message key was already consumed")
