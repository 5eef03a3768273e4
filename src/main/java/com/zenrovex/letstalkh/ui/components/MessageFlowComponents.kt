package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Static local: providing a different font recomposes the whole subtree under the provider.
 * Without a provider, ChatFlowFont is used.
 */
val LocalChatFont: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf { ChatFlowFont }

@Composable
fun MessageFlowAsset(
    file: String,
    description: String?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data("file:///android_asset/message_flow/$file")
        .decoderFactory(SvgDecoder.Factory())
        .build()
    // This asset is tinted to the muted color in the dark theme.
    val colorFilter = if (file == "62109.svg" && AppColors.dark) {
        ColorFilter.tint(AppColors.muted)
    } else {
        // Null keeps the asset's own colors.
        null
    }

    AsyncImage(
        model = request,
        contentDescription = description,
        modifier = modifier,
        colorFilter = colorFilter
    )
}

@Composable
fun messageTextStyle(
    size: Int = 12,
    weight: FontWeight = FontWeight.Normal
): TextStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = LocalChatFont.current,
    letterSpacing = 0.sp
)

@Composable
fun MessageFlowHeader(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(59.dp)
            .background(ChatFlowPrimary)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The 27 by 44 dp box gives a larger tap target than the 17 dp icon, which sits at its
        // start edge.
        Box(
            modifier = Modifier
                .size(width = 27.dp, height = 44.dp)
                .clickable(onClickLabel = "Back", onClick = onBack),
            contentAlignment = Alignment.CenterStart
        ) {
            MessageFlowAsset(
                file = "82f11.svg",
                description = "Back",
                modifier = Modifier.size(17.dp)
            )
        }
        Spacer(Modifier.width(20.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = messageTextStyle(size = 16, weight = FontWeight.SemiBold),
            color = Color(0xFFEEEEEE)
        )
        // With no trailing content, the title extends to the end padding.
        trailing?.invoke()
    }
}
