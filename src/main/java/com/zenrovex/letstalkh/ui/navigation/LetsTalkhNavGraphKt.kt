/*
 * Holds fixed English labels and one destination body for the navigation graph, each as a
 * composable lambda value. The receiver type decides where each fits: RowScope ones go in button
 * content slots, plain ones in text or title slots, and the AnimatedContentScope one matches a
 * navigation-compose destination.
 */
package com.zenrovex.letstalkh.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.zenrovex.letstalkh.ui.screens.elite.ReferralCodeScreen

internal val startConferenceText: @Composable () -> Unit = {
    Text(
        "Start conference",
    )
}

/**
 * The back-stack entry argument is ignored, so the referral screen gets no route arguments from
 * navigation.
 */
internal val referralCodeScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ReferralCodeScreen()
}

internal val shareChoiceText: @Composable () -> Unit = {
    Text(
        "Choose whether to show LetsTalkh in this screen share. Chats and sensitive screens keep their capture settings.",
    )
}

internal val includeLetsTalkhButton: @Composable RowScope.() -> Unit = {
    Text(
        "Include LetsTalkh",
    )
}

internal val keepHiddenButton: @Composable RowScope.() -> Unit = {
    Text(
        "Keep hidden",
    )
}

internal val startConferenceButton: @Composable RowScope.() -> Unit = {
    Text(
        "Start conference",
    )
}

internal val allowCallAccessText: @Composable () -> Unit = {
    Text(
        "Allow call access",
    )
}

internal val callAccessCancelButton: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
    )
}

internal val shareChoiceTitle: @Composable () -> Unit = {
    Text(
        "Show LetsTalkh while sharing?",
    )
}

/**
 * Shows the same label as callAccessCancelButton but is a separate value, so changing one leaves
 * the other dialog unchanged.
 */
internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
    )
}

internal val openAppSettingsButton: @Composable RowScope.() -> Unit = {
    Text(
        "Open app settings",
    )
}
