/*
 * Renders recovery content as a QR bitmap by reusing the contact-screen QR generator.
 */
package com.zenrovex.letstalkh.ui.components

import android.graphics.Bitmap

import com.zenrovex.letstalkh.ui.screens.contacts.createContactQrBitmap

internal suspend fun hiddenRecoveryQrBitmap(content: String): Bitmap =
    createContactQrBitmap(content)
