/*
 * Thrown when a packet cannot be decrypted and carries no X3DH header.
 */
package com.zenrovex.letstalkh.crypto.ratchet

class MissingRatchetSession :
    IllegalStateException("No session for the incoming encrypted packet")
