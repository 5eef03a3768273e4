/*
 * Shows a user's profile photo, either inline with a bundled fallback picture or in a full-screen
 * viewer dialog. rememberProfilePhoto turns the preference store's photo stream into Compose
 * state, and callers pass that string to ProfilePhoto. ProfilePhoto hands the string to the image
 * loader as it is. ProfilePhotoViewer first passes it through remoteProfilePhotoSource, so
 * server-relative paths gain the API base URL before loading.
 */
package com.zenrovex.letstalkh.ui.components

import com.zenrovex.letstalkh.BuildConfig
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.SubcomposeAsyncImage
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences

@Composable
fun rememberProfilePhoto(preferences: SecurePreferences): String? {
    // The flow is remembered per preferences instance, so recompositions reuse one collection and
    // a different instance starts a new one; seeding with the stored property avoids a null first
    // frame before the flow emits.
    val profilePhoto by remember(preferences) { preferences.observeProfilePhoto() }
        .collectAsState(initial = preferences.profilePhoto)
    return profilePhoto
}

@Composable
fun ProfilePhoto(
    photo: String?,
    description: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // A null, empty or whitespace-only photo shows the bundled drawable without starting a load.
    // Otherwise the loading and error slots show that same drawable, so the spot never goes blank
    // while fetching or after a failure.
    when {
        photo.isNullOrBlank() -> Image(
            painter = painterResource(id = R.drawable.my_dp),
            contentDescription = description,
            modifier = modifier,
            contentScale = contentScale
        )

        else -> SubcomposeAsyncImage(
            model = photo,
            contentDescription = description,
            modifier = modifier,
            loading = {
                Image(
                    painter = painterResource(id = R.drawable.my_dp),
                    contentDescription = description,
                    contentScale = contentScale
                )
            },
            error = {
                Image(
                    painter = painterResource(id = R.drawable.my_dp),
                    contentDescription = description,
                    contentScale = contentScale
                )
            },
            contentScale = contentScale
        )
    }
}

// Paths starting with "/" are resolved against the server root.
fun remoteProfilePhotoSource(photo: String): String = when {
    photo.startsWith("/") -> "${BuildConfig.API_BASE_URL.trimEnd('/')}$photo"
    else -> photo
}

@Composable
fun ProfilePhotoViewer(
    photo: String,
    name: String,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width and decor fitting lets the dialog cover the whole
    // screen behind the system bars. The safeDrawingPadding on the Box below then keeps the image
    // and controls clear of those bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .safeDrawingPadding()
        ) {
            // The 56dp top padding matches the header row's minimum height, so the photo starts
            // below the close bar. Fit scales the whole image into view without cropping, and the
            // white icons stay visible on the black backdrop.
            SubcomposeAsyncImage(
                model = remoteProfilePhotoSource(photo),
                contentDescription = "Profile photo",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 56.dp, bottom = 16.dp)
                    .zoomPhoto(photo),
                loading = {
                    Icon(
                        imageVector = Icons.Default.Image,
                        contentDescription = "Loading profile photo",
                        tint = Color.White
                    )
                },
                error = {
                    Icon(
                        imageVector = Icons.Default.BrokenImage,
                        contentDescription = "Profile photo unavailable",
                        tint = Color.White
                    )
                },
                contentScale = ContentScale.Fit
            )

            // Declared after the image so it is drawn on top within the Box and its button keeps
            // receiving taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Calls the same callback as a back press or outside tap, so the caller controls
                // when the dialog leaves.
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close profile photo",
                        tint = Color.White
                    )
                }
                // Long names are cut to one line with an ellipsis so the header row keeps its
                // height.
                Text(
                    text = name,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
