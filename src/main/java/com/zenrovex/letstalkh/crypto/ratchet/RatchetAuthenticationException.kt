/*
 * Signals that decryption failed authentication, keeping the underlying error as its cause.
 */
package com.zenrovex.letstalkh.crypto.ratchet

class RatchetAuthenticationException(cause: Throwable) :
    SecurityException("Message key did not authenticate the packet", cause)
