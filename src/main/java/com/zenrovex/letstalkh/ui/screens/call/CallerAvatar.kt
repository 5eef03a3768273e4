/*
 * Shows the caller's profile photo as a 110 dp circle with a red fill behind it, tagged for UI
 * tests.
 */
package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.ui.components.ProfilePhoto

@Composable
fun CallerAvatar(photo: String?) {
    // Clipping comes before the background, so the red fill is drawn inside the circle rather than
    // as a square behind the photo.
    ProfilePhoto(
        photo,
        "Caller profile photo",
        Modifier
            .size(110.dp)
            .testTag("caller_avatar")
            .clip(CircleShape)
            .background(letsTalkhRed),
    )
}
