package com.zenrovex.letstalkh.ui.screens.contacts

/** NFC contact exchange modes. */
enum class NfcContactMode {
    /**
     * Declaration order sets the ordinals; reordering changes any ordinal stored or compared
     * elsewhere.
     */
    SHARE,
    RECEIVE
}
