/*
 * Shows a congratulations screen for the Elite trial, taking its name and photo from
 * SecurePreferences and laying them out above a fixed offer text, an illustration and a Next
 * button. On entering composition it asks the preferences to start the trial if needed and records
 * that the screen has been shown. The Next button only invokes onNextClicked, so any navigation
 * comes from the caller.
 */
package com.zenrovex.letstalkh.ui.screens.elite

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ProfilePhoto
import com.zenrovex.letstalkh.ui.components.rememberProfilePhoto
import com.zenrovex.letstalkh.ui.theme.AppColors

@Composable
fun EliteCongratulationsScreen(
    onNextClicked: () -> Unit
) {
    val context = LocalContext.current
    // Wrapped in remember so each recomposition reuses one SecurePreferences instance instead of
    // constructing a new one.
    val prefs = remember { SecurePreferences(context) }

    // Stored display name, with a placeholder when it is blank or contains a dash
    val displayName = remember {
        val fromPrefs = prefs.displayName
        if (fromPrefs.isNullOrBlank() || fromPrefs.contains("-")) "Jane Doe" else fromPrefs
    }
    // The photo comes from the same prefs instance used for the name, so both read one preferences
    // object.
    val profilePhoto = rememberProfilePhoto(prefs)

    // A Unit key makes this run once when the screen enters composition, not on each
    // recomposition. Trial activation runs before the shown flag is set, and both happen on
    // display rather than on the Next tap, so simply reaching this screen marks it as shown.
    LaunchedEffect(Unit) {
        prefs.activateEliteTrialIfNeeded()
        prefs.setCongratsShown(true)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFDF6B48),
                        Color(0xFFE39E69),
                        Color(0xFFCBB696),
                        Color(0xFF89C5BD)
                    )
                )
            )
    ) {
        // Vertical scrolling lets the stacked content overflow on short screens. The 380dp
        // illustration alone plus the fixed spacers takes well over 600dp before any text is
        // counted.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(56.dp))

            // Profile circle with gold ring
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .clip(CircleShape)
                    .border(BorderStroke(2.dp, Color(0xFFD4AF37)), CircleShape)
                    .background(Color(0xFF1E293B)),
                contentAlignment = Alignment.Center
            ) {
                ProfilePhoto(profilePhoto, "Profile Picture", Modifier.fillMaxSize())
            }

            Spacer(Modifier.height(14.dp))

            // Name row with small shield
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The badge is 26dp around a 16dp image, which leaves a 5dp margin on each side
                // inside the 1dp ring.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(AppColors.soft, CircleShape)
                        .border(BorderStroke(1.dp, Color(0xFFD4AF37)), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.elite_logo),
                        contentDescription = "Elite Shield",
                        modifier = Modifier.size(16.dp)
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = AppColors.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }

            Spacer(Modifier.height(24.dp))

            // Ltr text direction keeps this heading left-to-right even when the device locale is
            // right-to-left.
            Text(
                text = "CONGRATULATIONS!",
                style = MaterialTheme.typography.headlineMedium.copy(
                    color = AppColors.text,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.5.sp,
                    textDirection = TextDirection.Ltr
                ),
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(12.dp))

            // This offer text is fixed. Nothing here ties it to what activateEliteTrialIfNeeded
            // actually did.
            Text(
                text = "As a thank you, we've activated Elite for you free for 1 month. After your free month, continue with Elite for $20 per year.",
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = AppColors.text,
                    fontSize = 15.sp,
                    textDirection = TextDirection.Ltr,
                    lineHeight = 22.sp
                ),
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(20.dp))

            // Illustration with the next button at its bottom
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                Image(
                    painter = painterResource(R.drawable.elitecongrats),
                    contentDescription = "Congratulations Illustration",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(380.dp)
                        .padding(bottom = 26.dp),
                    contentScale = ContentScale.Fit
                )

                // A 50dp corner radius on a 46dp-high button exceeds half its height, so the
                // corners are clamped and the ends render as full semicircles.
                Button(
                    onClick = onNextClicked,
                    shape = RoundedCornerShape(50.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFB71C1C)
                    ),
                    modifier = Modifier
                        .width(200.dp)
                        .height(46.dp),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
                ) { Text("Next") }
            }

            // This trailing space keeps the button's box from touching the bottom edge when the
            // column is scrolled to its end.
            Spacer(Modifier.height(16.dp))
        }
    }
}
