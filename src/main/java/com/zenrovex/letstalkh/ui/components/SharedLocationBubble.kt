/*
 * Shows one shared location as a tappable column: the tap hands the coordinates to whatever app
 * handles geo: URIs, the title tells a running live share from one that has ended and from a
 * one-off location, and the sender of a running live share also gets a stop button.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.util.Locale

/**
 * A shared location: its coordinates open in a maps app; an own live share can be stopped with
 * [onStop].
 */
@Composable
fun SharedLocationBubble(location: SharedLocation, sentByMe: Boolean, onStop: () -> Unit) {
    val context = LocalContext.current
    val live = location.isLive()
    // Locale.ROOT keeps a dot as the decimal separator whatever the device language. For example
    // 48.8566 and 2.3522 become "48.85660, 2.35220".
    val coordinates = String.format(Locale.ROOT, "%.5f, %.5f", location.latitude, location.longitude)
    Column(Modifier.clickable {
        // runCatching swallows the ActivityNotFoundException thrown when no app handles geo: URIs,
        // so the tap then does nothing.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}")))
        }
    }) {
        Text(
            when {
                live -> "Live location"
                // Only reached when not live. A liveUntil that is still set marks a share that was
                // live once.
                location.liveUntil != null -> "Live location ended"
                else -> "Location"
            },
            color = AppColors.text,
            style = messageTextStyle(15),
        )
        // A blank label falls back to the formatted coordinates.
        Text(location.label.ifBlank { coordinates }, color = AppColors.muted, style = messageTextStyle(12))
        // Only the sender can stop the share, and only while it is live.
        if (sentByMe && live) {
            TextButton(onClick = onStop, content = ComposableSingletonsLocationSharingComponents.stopSharingButtonContent)
        }
    }
}
