/*
 * Draws the quoted header of a message that replies or reacts to a status, then the reply's own
 * text below it. The public composable builds a tinted row with a label and a two-line summary,
 * and adds a 54 dp thumbnail for image, video and GIF statuses. The thumbnail builds a Coil
 * request only for local file paths, loads it off the composition into a bitmap, and draws that
 * bitmap with an icon on top for videos or in place of a missing image.
 */
package com.zenrovex.letstalkh.ui.components

import android.graphics.drawable.BitmapDrawable
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.decode.BitmapFactoryDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.data.status.StatusReply
import com.zenrovex.letstalkh.data.status.statusMediaSource
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.io.File

@Composable
fun StatusReplyContent(reply: StatusReply, entity: StatusEntity? = null) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("status_reply_quote")
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // A non-null reaction switches the label to "Status reaction"; otherwise it reads
                // "Status reply".
                Text(if (reply.reaction == null) "Status reply" else "Status reaction", style = MaterialTheme.typography.labelMedium)
                Text(reply.summary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            // Any other status type gets neither the spacer nor the thumbnail, so the summary
            // column takes the full width.
            if (reply.statusType in setOf("IMAGE", "VIDEO", "GIF")) {
                Spacer(Modifier.width(8.dp))
                // When entity is null, no request is built, so the thumbnail shows only the
                // placeholder icon.
                StatusReplyThumbnail(reply.statusType, entity)
            }
        }
        LinkedMessageText(reply.text, MaterialTheme.typography.bodyMedium, AppColors.text, Modifier.padding(top = 6.dp))
    }
}

@Composable
private fun StatusReplyThumbnail(type: String, entity: StatusEntity?) {
    val context = LocalContext.current
    // Keyed on type, context and entity, so the request is rebuilt only when one of them changes.
    val request = remember(type, context, entity) {
        // Only local file paths are loaded as thumbnails
        val path = entity?.let { statusMediaSource(context, it, it.mediaUri) }
        // A null entity, a null source, or a source not starting with "/" (such as a content or
        // web URI) gives a null request.
        if (path?.startsWith("/") != true) return@remember null
        // Size is 160 px and caching is off, so no decoded preview is stored in Coil's caches.
        // Hardware bitmaps are off so that drawing gets a software bitmap.
        ImageRequest.Builder(context)
            .data(File(path))
            .size(160)
            .allowHardware(false)
            .diskCachePolicy(CachePolicy.DISABLED)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .apply { if (type == "GIF") decoderFactory(BitmapFactoryDecoder.Factory()) }
            .build()
    }
    // key(request) restarts the state when the request changes, so a stale bitmap from an earlier
    // entity is not kept.
    val bitmap = key(request) {
        val loaded by produceState<Bitmap?>(null, request) {
            if (request == null) return@produceState
            val result = Coil.imageLoader(context).execute(request)
            // A failed load, or a drawable that is not a BitmapDrawable, leaves the value null.
            value = (result as? SuccessResult)?.drawable
                ?.let { drawable -> drawable as? BitmapDrawable }
                ?.bitmap
        }
        loaded
    }
    Box(
        Modifier
            .size(54.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(AppColors.soft),
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            CaptureProtectedImage(it, "Status media preview", Modifier.fillMaxSize(), ContentScale.Crop)
        }
        // With no bitmap, a muted placeholder with a content description is shown. For a loaded
        // video, a white play icon with no description sits over the frame.
        if (bitmap == null || type == "VIDEO") {
            Icon(
                if (type == "VIDEO") Icons.Filled.PlayCircle else Icons.Filled.Image,
                if (bitmap == null) "Status media unavailable" else null,
                Modifier.size(22.dp),
                tint = if (bitmap == null) AppColors.muted else Color.White,
            )
        }
    }
}
