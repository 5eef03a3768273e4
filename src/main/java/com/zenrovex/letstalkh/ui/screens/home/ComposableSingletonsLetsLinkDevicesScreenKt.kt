/*
 * Holds ready-made composable content lambdas as fields of a singleton object, so each lambda is
 * created once and the same instance is handed to every caller. Callers pass them into Compose
 * slots: no-receiver lambdas fit title, icon and placeholder slots, `RowScope` lambdas fit button
 * content, and `LazyItemScope` lambdas are list items. No field reads state or takes parameters,
 * so each one draws the same fixed text, image or icon every time.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.AppColors

// Shared composable content lambdas used by the LetsLink devices screens.
@Suppress("unused", "FunctionName", "ktlint:standard:function-naming")
object ComposableSingletonsLetsLinkDevicesScreenKt {
    /**
     * The color is fixed to white, so this title is readable only on a dark or colored surface
     * provided by the caller.
     */
    internal val letsLinkDevicesTitle: @Composable () -> Unit = { Text("LetsLink Devices", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }

    /**
     * There is no click handler here, so the caller must wrap this icon in something clickable.
     * "Back" is the label accessibility services announce.
     */
    internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }

    /**
     * This item takes 16 + 210 + 20 = 246 dp of height. The 24 dp side padding shrinks the image
     * area by 48 dp, and `ContentScale.Fit` scales the drawable to fit inside that area while
     * keeping its aspect ratio.
     */
    internal val linkDevicesImage: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))

        Image(
            painter = painterResource(R.drawable.link),
            contentDescription = "LetsLink Devices",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(210.dp)
                    .padding(horizontal = 24.dp),
            contentScale = ContentScale.Fit,
        )

        Spacer(Modifier.height(20.dp))
    }

    /**
     * The secondary paragraph uses 32 dp side padding instead of 28 dp, so it wraps narrower than
     * the headline. Its 16 sp line height spaces the 11.5 sp lines apart.
     */
    internal val linkDevicesIntroText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "LetsLink your devices and stay connected everywhere.",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
            color = Color(0xFF374151),
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Securely link your devices including Windows, Mac and Web, your messages stay fully encrypted, no matter where you chat",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            color = Color(0xFF9CA3AF),
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(20.dp))
    }

    /**
     * The `RowScope` receiver matches the content slot of a Material 3 button.
     */
    internal val linkDeviceButtonText: @Composable RowScope.() -> Unit = { Text("Link Device", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }

    /**
     * The spacing runs 24 dp, then the divider, then 16 dp, then the heading block, then 12 dp
     * before the device rows that follow.
     */
    internal val deviceStatusHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = AppColors.soft,
        )
        Spacer(Modifier.height(16.dp))

        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Device Status", color = Color(0xFF1F2937), fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            // This lambda attaches no tap handling; it only shows the hint text.
            Text("Tap a device to log out.", color = Color(0xFF9CA3AF), fontSize = 11.5.sp)
        }

        Spacer(Modifier.height(12.dp))
    }

    /**
     * Used as a text-field placeholder, which is shown only while the field is empty.
     */
    internal val enterPinPlaceholder: @Composable () -> Unit = { Text("Enter LetsTalkh PIN", color = Color(0xFF9CA3AF), fontSize = 13.5.sp) }

    internal val continueButtonText: @Composable RowScope.() -> Unit = { Text("Continue", color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold) }

    /**
     * No color is set, so the text uses the content color supplied by the surrounding dialog.
     */
    internal val logOutDeviceTitle: @Composable () -> Unit = { Text("Log out device", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

    internal val logOutIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Log out", modifier = Modifier.size(20.dp), tint = Color(0xFF1F2937)) }

    /**
     * The red color separates this action from `cancelButtonText`, which keeps the default button
     * styling.
     */
    internal val logOutButtonText: @Composable RowScope.() -> Unit = { Text("Log out", color = Color(0xFFDC2626), fontWeight = FontWeight.Bold) }

    /**
     * Color and text style both come from the enclosing button.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val scanQrCodeTitle: @Composable () -> Unit = { Text("Scan QR code", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }

    /**
     * This is identical to `backIcon`, but kept as a separate instance.
     */
    internal val scanQrCodeBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }

    internal val simulateScanButtonText: @Composable RowScope.() -> Unit = { Text("Simulate Scan (Demo)", color = Color.White, fontSize = 12.sp) }
}
