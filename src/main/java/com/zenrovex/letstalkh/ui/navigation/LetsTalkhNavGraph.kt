package com.zenrovex.letstalkh.ui.navigation

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryScreen
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel
import com.zenrovex.letstalkh.ui.screens.auth.SetBioScreen
import com.zenrovex.letstalkh.ui.screens.auth.SplashScreen
import com.zenrovex.letstalkh.ui.screens.auth.WelcomeScreen

/** The graph's routes. A screen's route is added with the screen. */
internal object Routes {
    const val SPLASH = "splash"
    const val WELCOME = "welcome"
    const val REGISTRATION = "registration"
    const val RECOVERY = "recovery"
    const val PIN_ENTRY = "pin_entry"
    const val SET_BIO = "set_bio"
    const val ELITE_CONGRATS = "elite_congrats"
    const val HOME = "home"
}

/** Ends the onboarding: home becomes the only screen on the back stack. */
fun NavController.openHomeAfterRegistration() {
    navigate(Routes.HOME) { popUpTo(graph.id) { inclusive = true } }
}

/** Leaves the current screen for [route] and drops it from the back stack. */
private fun NavController.replace(route: String) {
    val current = currentDestination?.route
    navigate(route) { if (current != null) popUpTo(current) { inclusive = true } }
}

/**
 * The app's screens. The arguments come from MainActivity's intents: a chat or the request list to
 * open, a contact's call history, an invitation link and a share from another app; each is handed to
 * its screen once and then consumed.
 */
@Composable
fun LetsTalkhNavGraph(
    openCallHistoryPeer: String?,
    consumeCallHistoryPeer: () -> Unit,
    openPeer: String?,
    consumeOpenPeer: () -> Unit,
    invitedContactPin: String?,
    consumeInvitedContact: () -> Unit,
    incomingShare: Intent?,
    consumeIncomingShare: () -> Unit,
) {
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = Routes.SPLASH) {
        composable(Routes.SPLASH) {
            SplashScreen(
                onNavigateToRegistration = { navController.replace(Routes.WELCOME) },
                onNavigateToPinEntry = { navController.replace(Routes.PIN_ENTRY) },
                onNavigateToHome = { navController.replace(Routes.HOME) },
            )
        }
        composable(Routes.WELCOME) {
            val registration: RegistrationViewModel = hiltViewModel()
            WelcomeScreen(
                onContinue = { navController.navigate(Routes.REGISTRATION) },
                onRecover = { navController.navigate(Routes.RECOVERY) },
                hasSavedSignup = registration.pendingSignupPin != null,
            )
        }
        composable(Routes.PIN_ENTRY) {
            PinEntryScreen(onAuthSuccess = { navController.replace(Routes.HOME) })
        }
        composable(Routes.SET_BIO) {
            SetBioScreen(onNextClicked = { navController.navigate(Routes.ELITE_CONGRATS) })
        }
    }
}
