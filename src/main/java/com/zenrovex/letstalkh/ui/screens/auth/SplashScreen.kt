/*
 * Shows a splash screen with a pulsing logo while a one-time startup check picks the first
 * destination. The check asks the view model whether the user is registered, whether app lock is
 * on, and whether the database could be opened automatically, then calls exactly one of the three
 * navigation callbacks. The animation runs on its own and does not affect which route is taken.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(
    onNavigateToRegistration: () -> Unit,
    onNavigateToPinEntry: () -> Unit,
    onNavigateToHome: () -> Unit,
    viewModel: SplashViewModel = hiltViewModel()
) {
    // The Unit key runs this block once, when the screen first enters composition; recompositions
    // caused by the pulse animation do not restart it or navigate again.
    LaunchedEffect(Unit) {

        if (!viewModel.isRegistered()) {
            // The two-second pause happens only on this branch, so the splash is visible before
            // registration; the other branches navigate as soon as the view model calls return.
            delay(2000)
            onNavigateToRegistration()
        } else {
            // With app lock on, automatic database setup is skipped and the PIN screen is expected
            // to handle access.
            if (viewModel.isAppLockEnabled()) {
                onNavigateToPinEntry()
            } else {

                // Without app lock, the app tries to open the database itself, and home is reached
                // only if that succeeds.
                val isSuccess = viewModel.autoInitDatabaseIfNeeded()
                if (isSuccess) {
                    onNavigateToHome()
                } else {
                    // A failed automatic setup falls back to the PIN screen rather than leaving
                    // the user on the splash.
                    onNavigateToPinEntry()
                }
            }
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    
    // The alpha eases from 0.7 to 1.0 over 1200 ms, then back again because of Reverse, so one
    // full pulse takes 2400 ms and never fully hides the logo.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.7f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_alpha"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {

        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.letstalkh_logo),
                contentDescription = "LetsTalkh Logo",
                modifier = Modifier
                    .size(160.dp)
                    .alpha(alpha)
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Text(
                text = "LetsTalkh",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineLarge.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            )
        }

        // This image is aligned to the bottom of the Box, outside the centred Column, so it stays
        // pinned 32 dp above the screen edge.
        Image(
            painter = painterResource(id = R.drawable.zenrovex_logo),
            contentDescription = "Northwind",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp)
                .height(38.dp)
        )
    }
}
