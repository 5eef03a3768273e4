package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.LetsTalkhOnPrimary
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * Full-screen onboarding page: one centred column on the theme background that scrolls when the
 * content is taller than the screen. The column is at least as tall as the screen, so a
 * Spacer(Modifier.weight(1f)) in content takes the leftover height and pushes what follows it to
 * the bottom.
 */
@Composable
fun OnboardingPage(
    topPadding: Dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The background fills behind the system bars; only the content is inset from them.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
    ) {
        // heightIn comes after verticalScroll, so the minimum is the visible height while the
        // column can still grow past it and scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(start = 28.dp, top = topPadding, end = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
    }
}

/**
 * Filled, rounded button in the brand colour with white text. The caller's modifier sets the
 * width; long labels wrap instead of being cut off.
 */
@Composable
fun OnboardingButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LetsTalkhPrimary,
            contentColor = LetsTalkhOnPrimary
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * The Zenrovex logo that closes each onboarding page, at the splash screen's 38dp height.
 */
@Composable
fun OnboardingZenrovexLogo() {
    Image(
        painter = painterResource(R.drawable.zenrovex_logo),
        contentDescription = "Northwind",
        modifier = Modifier.height(38.dp)
    )
}
