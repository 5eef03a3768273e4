/*
 * Names the states a data migration screen can show.
 */
package com.zenrovex.letstalkh.ui.screens.settings

enum class MigrationStep {
    Start,
    Exporting,
    Complete,
    Recovery,
    Reset,
    VerifyEmail,
    NewCode,
    Qr,
}
