package com.zenrovex.letstalkh.ui.screens.auth

/** The steps of the recovery flow. */
private enum class RecoveryStep {
    /**
     * Private, so only this file can refer to these steps.
     */
    Details,
    Code,
    Recognised,
    Password,
    Backup,
    Migration,
}
