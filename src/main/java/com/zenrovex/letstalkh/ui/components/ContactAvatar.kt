/*
 * Draws a circular contact avatar that shows a remote photo loaded with Coil when a URL is present
 * and otherwise shows initials taken from the name, plus at most one corner badge. ContactAvatar
 * does all the drawing and can open ProfilePhotoViewer full screen. ContactAvatarPrimary only
 * picks the background and initials colors from the theme and the chat-list flag, then passes
 * every other argument through unchanged. Whether the viewer is open is state held by each avatar,
 * and it resets whenever the photo that can be viewed changes.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.innerShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * Reusable avatar that shows a profile photo URL when available, and
 * falls back to bold text initials over a colored circle background.
 *
 * [size]              – diameter of the avatar
 * [backgroundColor]   – circle fill color
 * [contentColor]      – text color for initials
 * [initials]          – if non-blank, displayed instead of computed initials
 * [showOnlineIndicator] – render a small green dot in the bottom-right corner
 */
@Composable
fun ContactAvatar(
    profilePicUrl: String?,
    displayName: String,
    initials: String = "",
    size: Dp = 40.dp,
    backgroundColor: Color = Color.White.copy(alpha = 0.2f),
    contentColor: Color = Color.White,
    showOnlineIndicator: Boolean = false,
    isElite: Boolean = false,
    isSelected: Boolean = false,
    chatListStyle: Boolean = false,
    viewPhotoOnTap: Boolean = false,
) {
    // Explicit initials win; otherwise the first letter of up to two words is used, so "  ada
    // lovelace king" splits into ada, lovelace and king and becomes "AL". An empty or all-blank
    // name gives an empty join, and the fallback chain then ends at "?".
    val shownInitials = if (initials.isNotBlank()) initials else {
        displayName.trim()
            .split("\\s+".toRegex())
            .mapNotNull { it.firstOrNull()?.uppercaseChar()?.toString() }
            .take(2)
            .joinToString("")
            .ifBlank { displayName.take(1).uppercase().ifBlank { "?" } }
    }

    // Photo that may be opened full screen on tap, or null when tapping does nothing
    val photoToView = if (viewPhotoOnTap && !profilePicUrl.isNullOrBlank()) profilePicUrl else null
    // Keying remember on photoToView drops an open viewer when the URL changes or viewing is
    // turned off.
    val showProfileViewer = remember(photoToView) { mutableStateOf(false) }

    Box(
        modifier = Modifier.size(size),
    ) {
        // Clip comes before background and clickable, so both the fill and the press ripple stay
        // circular. The elite flag replaces the caller's background color and adds a gold ring.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(if (isElite) AppColors.outgoing else backgroundColor)
                .then(
                    if (photoToView != null) {
                        // The tap target carries the spoken label, which is why the image's own
                        // contentDescription is null in this case, so the name is not announced
                        // twice.
                        Modifier
                            .semantics { contentDescription = "View profile photo for $displayName" }
                            .clickable(role = Role.Button) { showProfileViewer.value = true }
                    } else {
                        Modifier
                    }
                )
                .then(if (isElite) Modifier.border(2.dp, Color(0xFFD4AF37), CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // Shared by three paths: the chat-list loading placeholder, the image error fallback
            // and the no-URL case.
            val initialsContent: @Composable () -> Unit = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (chatListStyle) {
                                // The inset shadow is drawn only in chat-list style, inside the
                                // circle clip of the parent.
                                Modifier.innerShadow(
                                    shape = CircleShape,
                                    shadow = Shadow(
                                        radius = 3.dp,
                                        color = Color.Black.copy(alpha = 0.30f),
                                        offset = DpOffset(0.dp, 3.dp),
                                    ),
                                )
                            } else {
                                Modifier
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The font scales with the avatar, so a 40.dp avatar gets 0.35 × 40 = 14.sp
                    // initials. Elite avatars ignore contentColor and use the theme text color.
                    Text(
                        text = shownInitials,
                        color = if (isElite) AppColors.text else contentColor,
                        fontSize = (size.value * 0.35f).sp,
                        fontWeight = if (chatListStyle) FontWeight.SemiBold else FontWeight.Bold,
                        fontFamily = if (chatListStyle) ChatFlowFont else null,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // A blank URL is handled the same as a null one and goes straight to initials.
            if (!profilePicUrl.isNullOrBlank()) {
                // ContentScale.Crop fills the whole circle without letterboxing, and any load
                // failure falls back to the initials.
                SubcomposeAsyncImage(
                    model = remoteProfilePhotoSource(profilePicUrl),
                    contentDescription = if (photoToView != null) null else displayName,
                    modifier = Modifier.fillMaxSize(),
                    loading = if (chatListStyle) {
                        { initialsContent() }
                    } else {
                        // Outside chat-list style nothing is drawn while loading, so only the
                        // circle background shows until the photo arrives.
                        null
                    },
                    error = {
                        initialsContent()
                    },
                    contentScale = ContentScale.Crop,
                )
            } else {
                initialsContent()
            }
        }
        // Only one badge is drawn, in priority order: selected, then elite, then online. So a
        // selected elite contact shows just the check.
        if (isSelected) {
            // The size is relative to the avatar: at 40.dp the circle is 15.2.dp and the check
            // icon inside it is 9.6.dp.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.38f)
                    .clip(CircleShape)
                    .background(LetsTalkhPrimary)
                    .border(1.5.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(size * 0.24f),
                    tint = Color.White,
                )
            }
        } else if (isElite) {
            // At 40.dp the badge is 0.34 × 40 = 13.6.dp, and the 1.dp padding keeps the logo
            // inside the gold ring.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.34f)
                    .clip(CircleShape)
                    .background(Color.Black)
                    .border(1.dp, Color(0xFFD4AF37), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.elite_logo),
                    contentDescription = "Elite Shield Badge",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(1.dp),
                )
            }
        } else if (showOnlineIndicator) {
            // In chat-list style the dot is a fixed 8.dp, inset from the corner. Otherwise it
            // scales, giving 11.2.dp at a 40.dp avatar.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .then(
                        if (chatListStyle) Modifier.padding(end = 4.dp, bottom = 2.dp)
                        else Modifier,
                    )
                    .size(if (chatListStyle) 8.dp else size * 0.28f)
                    .clip(CircleShape)
                    .background(if (chatListStyle) Color(0xFF32CD32) else Color(0xFF4CAF50))
                    .border(if (chatListStyle) 1.dp else 1.5.dp, Color.White, CircleShape),
            )
        }
    }

    // The null check repeats the condition on photoToView and smart-casts it to String for
    // photo.
    if (showProfileViewer.value && photoToView != null) {
        // Dismissing clears the flag, so a later tap can open the viewer again.
        ProfilePhotoViewer(
            photo = photoToView,
            name = displayName,
            onDismiss = { showProfileViewer.value = false },
        )
    }
}

/**
 * Variant of [ContactAvatar] that uses primary-themed colors.
 */
@Composable
fun ContactAvatarPrimary(
    profilePicUrl: String?,
    displayName: String,
    initials: String = "",
    size: Dp = 40.dp,
    showOnlineIndicator: Boolean = false,
    isElite: Boolean = false,
    isSelected: Boolean = false,
    chatListStyle: Boolean = false,
    viewPhotoOnTap: Boolean = false,
) {
    // Chat-list style uses the outgoing color in dark theme and a fixed light tint otherwise.
    // Other callers get a 15% alpha primary wash. An elite avatar overrides any of these inside
    // ContactAvatar.
    val avatarBg = if (chatListStyle && AppColors.dark) {
        AppColors.outgoing
    } else if (chatListStyle) {
        Color(0xFFF6E5E5)
    } else {
        LetsTalkhPrimary.copy(alpha = 0.15f)
    }
    // In chat-list style the initials follow the theme text color so they stay readable on both
    // chat-list backgrounds.
    val initialsColor = if (chatListStyle) AppColors.text else LetsTalkhPrimary
    ContactAvatar(
        profilePicUrl = profilePicUrl,
        displayName = displayName,
        initials = initials,
        size = size,
        backgroundColor = avatarBg,
        contentColor = initialsColor,
        showOnlineIndicator = showOnlineIndicator,
        isElite = isElite,
        isSelected = isSelected,
        chatListStyle = chatListStyle,
        viewPhotoOnTap = viewPhotoOnTap,
    )
}
