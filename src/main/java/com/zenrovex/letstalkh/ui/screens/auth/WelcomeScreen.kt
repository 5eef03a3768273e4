/*
 * Builds the welcome onboarding page, placing logo, title, illustration, terms notice and two
 * choice buttons from top to bottom inside OnboardingPage, with a second logo held at the bottom.
 * The composable keeps no state: the buttons only forward taps to the onContinue and onRecover
 * callbacks, and hasSavedSignup changes nothing but the first button's label.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.LetsTalkhLinkBlue

/**
 * Welcome screen.
 * Offers two paths: recover existing account or create new account.
 */
@Composable
fun WelcomeScreen(
    onContinue: () -> Unit,
    onRecover: () -> Unit,
    hasSavedSignup: Boolean = false
) {
    OnboardingPage(topPadding = 12.dp) {
        // Fixed spacers set every gap on the page, so only the weighted spacer near the end
        // stretches with screen height.
        Spacer(Modifier.height(56.dp))
        Image(
            painter = painterResource(R.drawable.letstalkh_logo),
            contentDescription = null,
            modifier = Modifier.size(width = 180.dp, height = 110.dp)
        )

        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.welcome_title),
            style = messageTextStyle(size = 22, weight = FontWeight.Bold),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(16.dp))
        // The image fills the available width up to 336dp, and aspectRatio derives its height from
        // that width: at 336dp wide it is about 262dp tall.
        Image(
            painter = painterResource(R.drawable.welcome_people),
            contentDescription = null,
            modifier = Modifier
                .widthIn(max = 336.dp)
                .fillMaxWidth()
                .aspectRatio(1.2824427f)
        )

        Spacer(Modifier.height(20.dp))
        val termsPrefix = stringResource(R.string.welcome_terms_prefix)
        val termsLink = stringResource(R.string.terms_policies)
        // The prefix is appended plain and the terms link text follows inside withStyle, so only
        // the link part gets the blue underline.
        val introText = buildAnnotatedString {
            append(termsPrefix)
            withStyle(
                SpanStyle(
                    color = LetsTalkhLinkBlue,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append(termsLink)
            }
        }
        // Capping the width at 296dp makes the centred notice wrap into shorter lines, and the
        // 15sp line height is set on top of the size-11 style.
        Text(
            text = introText,
            modifier = Modifier.widthIn(max = 296.dp),
            style = messageTextStyle(size = 11).copy(lineHeight = 15.sp),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(16.dp))
        // Both buttons have weight 1f, so they split the row equally after the 14dp gap: at the
        // full 285dp each gets 135.5dp.
        Row(
            modifier = Modifier
                .widthIn(max = 285.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With a saved signup the label switches to a fixed English text instead of a string
            // resource, while the click still goes to onContinue.
            OnboardingButton(
                text = if (hasSavedSignup) "Continue setup" else stringResource(R.string.new_user),
                modifier = Modifier.weight(1f),
                onClick = onContinue
            )
            OnboardingButton(
                text = stringResource(R.string.existing_user),
                modifier = Modifier.weight(1f),
                onClick = onRecover
            )
        }

        Spacer(Modifier.height(20.dp))
        // Takes all leftover height, pushing the Zenrovex logo to the bottom. The fixed 20dp spacer
        // above keeps a gap even when no height is left.
        Spacer(Modifier.weight(1f))
        OnboardingZenrovexLogo()
        // The 26dp spacer keeps the bottom logo off the page's lower edge.
        Spacer(Modifier.height(26.dp))
    }
}
