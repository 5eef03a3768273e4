/*
 * Wraps an exception as an IllegalStateException, keeping its message and cause.
 */
package com.zenrovex.letstalkh.ui.screens.auth

class RecoveryBackupFailure(cause: Exception) : IllegalStateException(cause.message, cause)
