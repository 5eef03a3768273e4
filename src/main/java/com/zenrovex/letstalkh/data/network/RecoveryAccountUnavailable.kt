/*
 * IllegalStateException subtype with a fixed message, so callers can catch this case by type.
 */
package com.zenrovex.letstalkh.data.network

class RecoveryAccountUnavailable :
    IllegalStateException("This account could not be found.")
