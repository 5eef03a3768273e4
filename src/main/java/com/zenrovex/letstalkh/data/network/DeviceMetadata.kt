@file:JvmName("AuthInterceptorKt")

package com.zenrovex.letstalkh.data.network

import android.os.Build
import com.zenrovex.letstalkh.security.SecurePreferences
import okhttp3.Request

/** Adds the installation id and a printable-ASCII device description, capped at 120 characters. */
fun Request.Builder.withDeviceMetadata(prefs: SecurePreferences): Request.Builder {
    // Only characters from space to tilde are kept, so the header value stays printable ASCII.
    val device = "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"
        .filter { it in ' '..'~' }
        .take(120)
    return header("X-LetsTalkh-Installation", prefs.installationId())
        .header("X-LetsTalkh-Device", device)
}
