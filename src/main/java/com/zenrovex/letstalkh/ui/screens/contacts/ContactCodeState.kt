/*
 * Holds immutable contact-code screen state; a default instance starts with loading true, an empty
 * pin and name, and no bitmap, link or error.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.graphics.Bitmap

data class ContactCodeState(
    val pin: String = "",
    val name: String = "",
    val photo: String? = null,
    val elite: Boolean = false,
    val invitationLink: String? = null,
    val bitmap: Bitmap? = null,
    val error: String? = null,
    val loading: Boolean = true,
)
