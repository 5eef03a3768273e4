package com.zenrovex.letstalkh.ui.screens.auth

/** The steps of the recovery flow. */
internal enum class RecoveryStep {
    /**
     * Internal, so only this module can refer to these steps.
     */
    Details,
    Code,
    Recognised,
    Password,
    Backup,
    Migration,
}
