/*
 * Builds the shared parts of the settings screens in Compose: a page frame with a red header and
 * back button, a scrolling body, bordered rows with an optional leading visual, a pill button, an
 * avatar with an optional badge, and a logo footer. Callers put SettingsScroll, SettingsRow and
 * SettingsPill inside the content slot of SettingsPage. While the page is shown, it turns off the
 * light status-bar appearance and restores the earlier setting when it leaves. In dark theme, SVG
 * glyphs are recolored through a color matrix so they match the muted and surface theme colors.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.ProfilePhoto
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlin.math.max

/**
 * SettingsRed is read once. The other two values are composable getters, so they read the theme
 * again at each use and follow changes to dark mode.
 */
val SettingsRed = ChatFlowPrimary
val SettingsMuted @Composable get() = AppColors.muted
/**
 * Dark theme reuses the theme border color, while light theme uses a fixed tinted border.
 */
val SettingsBorder @Composable get() = if (AppColors.dark) AppColors.border else Color(0XFFF0C7C5)

@Composable
fun SettingsGlyphIcon(glyph: SettingsGlyph) {
    val context = LocalContext.current
    // Keyed on glyph and context, so the SVG request is rebuilt only when one of them changes, not
    // on every recomposition.
    val request = remember(glyph, context) {
        ImageRequest.Builder(context)
            .data(glyph.resource)
            .decoderFactory(SvgDecoder.Factory())
            .build()
    }
    // Only dark theme gets a filter. In light theme, null leaves the SVG drawn in its own colors.
    val colorFilter = if (AppColors.dark) {
        val foreground = SettingsMuted
        val surface = AppColors.surface
        remember(foreground, surface) {
            val colors = floatArrayOf(
                foreground.red,
                foreground.green,
                foreground.blue,
            )
            val targets = floatArrayOf(
                surface.red,
                surface.green,
                surface.blue,
            )
            // Starts from the identity matrix, so the alpha row and every off-diagonal term stay
            // unchanged and each RGB channel depends only on itself.
            val values = ColorMatrix().values
            repeat(3) { index ->
                // Remap each channel linearly so 68 becomes the muted color and 255 the surface color.
                val gain = (targets[index] - colors[index]) * 255f / 187f
                // Row index holds one channel. Position index*5+index is its own scale and
                // index*5+4 is its offset, which is in 0..255 units, hence the *255 on the color
                // fractions.
                values[index * 5 + index] = gain
                // Check: input 68 gives gain*68 + color*255 - gain*68 = color*255, and input 255
                // gives gain*187 + color*255 = target*255. With color 0.4 and target 1.0, gain is
                // about 0.818 and the offset is 102 - 55.6 = 46.4.
                values[index * 5 + 4] = colors[index] * 255f - gain * 68f
            }
            ColorFilter.colorMatrix(ColorMatrix(values))
        }
    } else {
        null
    }
    // Reserve at least 20dp for the icon column; wider glyphs take their own width.
    Box(
        modifier = Modifier.width(max(20, glyph.width).dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The image keeps the glyph's own size and sits at the start of its column. A 16-wide
        // glyph leaves 4dp free in a 20dp column, while a 28-wide glyph fills a 28dp column. A
        // null description marks the image as decorative.
        AsyncImage(
            model = request,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(glyph.width.dp, glyph.height.dp),
            colorFilter = colorFilter,
        )
    }
}

// Walks the ContextWrapper chain to find the hosting Activity.
fun Context.settingsActivity(): Activity? {
    // Each pass unwraps one layer through baseContext. The loop stops at the first Activity or at
    // the first context that is not a wrapper.
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return current as? Activity
}

@Composable
fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    headerHeight: Dp = 64.dp,
    actions: @Composable RowScope.() -> Unit = {},
    titleContent: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val view = LocalView.current
    // Runs after every successful recomposition, so the appearance is applied again each time the
    // page recomposes.
    SideEffect {
        view.context.settingsActivity()
            ?.window
            ?.let { window -> WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false }
    }
    // Keyed on the view, it records the setting in force when the page first composes so that
    // dispose can put it back. If no Activity or window is found, the controller is null and both
    // the change and the restore are skipped.
    DisposableEffect(view) {
        val window = view.context.settingsActivity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val wereLightBarsAllowed = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = false
        // Restore the previous status bar appearance when the page leaves.
        onDispose { wereLightBarsAllowed?.let { controller?.isAppearanceLightStatusBars = it } }
    }

    // The modifier order paints the layers. Soft fills everything, navigation-bar padding leaves
    // that strip soft, red covers the rest, and status-bar padding keeps the status bar red above
    // the header.
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.soft)
            .navigationBarsPadding()
            .background(SettingsRed)
            .statusBarsPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(horizontal = 10.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                    contentDescription = settingsLabel("Back"),
                    tint = Color.White,
                    modifier = Modifier.size(34.dp),
                )
            }
            Spacer(Modifier.width(16.dp))
            // The default title takes weight(1f) and pushes the actions to the far end. A custom
            // titleContent gets no weight, so unless it takes its own, the actions sit right after
            // it.
            if (titleContent == null) {
                Text(
                    settingsLabel(title),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    style = messageTextStyle(18),
                )
            } else {
                titleContent()
            }
            actions()
        }
        // This column fills the space below the header and does not scroll, so long content should
        // wrap itself in SettingsScroll.
        Column(
            Modifier
                .fillMaxSize()
                .background(AppColors.surface),
            Arrangement.Top,
            Alignment.Start
        ) {
            content()
        }
    }
}

/**
 * The body of a settings page that runs longer than the screen: a padded column that scrolls, its
 * children spaced evenly.
 */
@Composable
fun SettingsScroll(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so it belongs to the scrolled content and moves with it
    // instead of staying fixed.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        Arrangement.spacedBy(12.dp),
        Alignment.Start,
        content
    )
}

@Composable
fun ZenrovexFooter(modifier: Modifier = Modifier) = Box(
    modifier.fillMaxWidth().padding(vertical = 22.dp),
    contentAlignment = Alignment.Center
) {
    Image(
        painter = painterResource(R.drawable.zenrovex_logo),
        contentDescription = "Northwind",
        modifier = Modifier.size(width = 112.dp, height = 28.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun SettingsAvatar(photo: String?, elite: Boolean, size: Dp = 80.dp, onClick: (() -> Unit)? = null) {
    // Clicks are handled on the outer box, so the badge is tappable too. With no onClick, the
    // avatar gets no click handling or ripple.
    Box(
        Modifier
            .size(size)
            .then(if (onClick == null) Modifier else Modifier.clickable(onClickLabel = "View profile", onClick = onClick))
    ) {
        // Clipping comes before the border, so the photo is cut to a circle and the 1dp ring is
        // drawn on that circle.
        Box(
            Modifier.fillMaxSize().clip(CircleShape).border(1.dp, Color(0XFFC1A260), CircleShape)
        ) {
            ProfilePhoto(
                photo,
                "Profile photo",
                Modifier.fillMaxSize()
            )
        }
        // The badge is sized from the avatar. At the default 80dp it is 18.4dp, and the 3dp
        // padding leaves 12.4dp for the logo, which overlaps the photo at the bottom-end corner.
        if (elite) Box(
            Modifier.align(Alignment.BottomEnd).size(size * 0.23f).background(Color(0XFF151515), CircleShape).padding(3.dp)
        ) {
            Image(
                painterResource(R.drawable.elite_logo),
                contentDescription = "Elite account",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    @DrawableRes image: Int? = null,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    glyph: SettingsGlyph? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    // Padding comes after clickable, so taps anywhere in the row, padding included, register. A
    // null onClick leaves the row static.
    Row(
        modifier
            .fillMaxWidth()
            .border(0.5.dp, SettingsBorder, RoundedCornerShape(12.dp))
            .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick))
            .padding(horizontal = 7.dp, vertical = 9.dp),
        Arrangement.Start,
        Alignment.Top
    ) {
        // Only one leading visual is drawn, chosen in the order glyph, image, icon. If several are
        // passed, only the first is shown.
        when {
            glyph != null -> SettingsGlyphIcon(glyph)
            image != null -> Image(painterResource(image), null, Modifier.size(width = 20.dp, height = 24.dp), contentScale = ContentScale.Fit)
            icon != null -> Icon(icon, null, Modifier.size(20.dp), tint = AppColors.muted)
        }
        // The 9dp gap appears only when a leading visual was drawn, so rows without one start
        // their text at the padding edge.
        if (glyph != null || image != null || icon != null) Spacer(Modifier.width(9.dp))
        // The text block is top-aligned with the leading visual, except for glyph rows, where it
        // is centered against the glyph.
        Column(
            Modifier
                .weight(1f)
                .then(if (glyph == null) Modifier else Modifier.align(Alignment.CenterVertically)),
            Arrangement.Top
        ) {
            Text(settingsLabel(title), style = messageTextStyle(12, FontWeight.Medium))
            // A null, empty or whitespace-only subtitle adds no second line and no 2dp gap.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = SettingsMuted,
                    style = messageTextStyle(8)
                )
            }
        }
        // Trailing content follows the weighted text column, so it sits at the end of the row.
        trailing?.invoke()
    }
}

@Composable
fun SettingsPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    red: Boolean = false,
) {
    // The 40dp radius is more than half the 30dp height, so the ends are fully rounded. Zero
    // vertical padding keeps the label within that height. When enabled is false, Button's default
    // disabled colors apply.
    Button(
        onClick, modifier.height(30.dp), enabled,
        shape = RoundedCornerShape(40.dp),
        colors = ButtonDefaults.buttonColors(if (red) SettingsRed else Color(0XFF26272B)),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 0.dp)
    ) {
        Text(settingsLabel(label), color = Color.White, style = messageTextStyle(12))
    }
}
