/*
 * Lets a person compose a text status from three saveable values: the text, a background index and
 * a font index. Each tap on a top-bar button moves one index forward with wrap-around, and
 * recomposition redraws the gradient and restyles the text. A send button appears once the text is
 * not blank. It hands the trimmed text and both indices to the view model, along with onBack to
 * run when the post is done. While the model reports posting, the button is disabled and shows a
 * spinner.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/** The text status backgrounds, by the index the viewer reads from backgroundColor. */
internal val TextStatusGradients = listOf(
    listOf(Color(0xFFB71C1C), Color(0xFFD32F2F)),
    listOf(Color(0xFF4A148C), Color(0xFF7B1FA2)),
    listOf(Color(0xFF004D40), Color(0xFF00897B)),
    listOf(Color(0xFF0D47A1), Color(0xFF1976D2)),
    listOf(Color(0xFFE65100), Color(0xFFFB8C00)),
    listOf(Color(0xFF212121), Color(0xFF424242))
)

/** The text status fonts, by the index the viewer reads from fontIndex. */
internal val TextStatusFonts = listOf(FontFamily.SansSerif, FontFamily.Serif, FontFamily.Monospace, FontFamily.Cursive)

/**
 * Writes a text status on a coloured background: the palette button steps through the
 * backgrounds, "T" through the fonts. Sending posts it through [viewModel] and goes back once it
 * is saved.
 */
@Composable
fun TextStatusCreatorScreen(
    viewModel: StatusViewModel,
    onBack: () -> Unit
) {
    // rememberSaveable keeps the draft text and both choices across activity recreation, such as a
    // rotation, so nothing typed is lost.
    var text by rememberSaveable { mutableStateOf("") }
    var backgroundIndex by rememberSaveable { mutableIntStateOf(0) }
    var fontIndex by rememberSaveable { mutableIntStateOf(0) }

    // System back leaves the same way as the top-left arrow, dropping the draft without asking.
    BackHandler(onBack = onBack)

    // The gradient is picked by the same backgroundIndex that is later sent with the status, so
    // the sent index names exactly this entry of TextStatusGradients.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(TextStatusGradients[backgroundIndex]))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsTextStatusCreatorScreen.backIcon)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The modulo wraps the index so it stays a valid position in TextStatusFonts: with
                // four fonts, 3 steps to (3 + 1) % 4 = 0, back to SansSerif.
                IconButton(onClick = { fontIndex = (fontIndex + 1) % TextStatusFonts.size }) {
                    // The button's letter is drawn in the current font, previewing the choice.
                    Text(
                        "T",
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = TextStatusFonts[fontIndex],
                        modifier = Modifier.semantics { contentDescription = "Font" }
                    )
                }
                // The same wrap runs over the six gradients: index 5 steps to 6 % 6 = 0, back to
                // the first.
                IconButton(onClick = { backgroundIndex = (backgroundIndex + 1) % TextStatusGradients.size }) {
                    Text("🎨", fontSize = 22.sp, modifier = Modifier.semantics { contentDescription = "Background colour" })
                }
            }
        }

        // The 96 dp top and bottom padding keeps the centred text clear of the top bar and of the
        // send button.
        Box(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 96.dp),
            contentAlignment = Alignment.Center
        ) {
            // The field, its placeholder and the "T" button all read fontIndex, so one font change
            // restyles all three.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Status text" },
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = TextStatusFonts[fontIndex],
                    textAlign = TextAlign.Center
                ),
                cursorBrush = SolidColor(Color.White),
                decorationBox = { field ->
                    Box(contentAlignment = Alignment.Center) {
                        // The placeholder shows only while the field is empty. A text of only
                        // spaces hides it, yet the send button stays hidden, since that checks
                        // isNotBlank.
                        if (text.isEmpty()) {
                            Text(
                                "Type a status",
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = TextStatusFonts[fontIndex],
                                textAlign = TextAlign.Center
                            )
                        }
                        // The decoration box must call field() exactly once, or the editable text
                        // and cursor are not drawn.
                        field()
                    }
                }
            )
        }

        // Send shows only once there is something to post.
        if (text.isNotBlank()) {
            // navigationBarsPadding lifts the button above the system navigation bar.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = 20.dp, bottom = 24.dp)
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(LetsTalkhPrimary)
                    .clickable(enabled = !viewModel.posting) {
                        // The text is trimmed before posting, and the blank check above guarantees
                        // it is not empty. The index goes as a Long, and onBack is passed as the
                        // callback, so the screen closes only when postTextStatus invokes it.
                        viewModel.postTextStatus(text.trim(), backgroundIndex.toLong(), fontIndex, onBack)
                    },
                contentAlignment = Alignment.Center
            ) {
                // While viewModel.posting is true, the clickable above is disabled, so taps are
                // ignored and a spinner replaces the send icon.
                if (viewModel.posting) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(painterResource(R.drawable.sendbutton), contentDescription = "Send status", modifier = Modifier.size(24.dp), tint = Color.White)
                }
            }
        }
    }
}
