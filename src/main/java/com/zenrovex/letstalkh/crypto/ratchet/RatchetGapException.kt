/*
 * Signals that a packet's message number lies beyond what the receiving chain accepts.
 */
package com.zenrovex.letstalkh.crypto.ratchet

class RatchetGapException :
    IllegalArgumentException("The incoming message is too far ahead of the receiving chain")
