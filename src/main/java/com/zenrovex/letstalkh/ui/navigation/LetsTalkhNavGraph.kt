package com.zenrovex.letstalkh.ui.navigation

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureScreen
import com.zenrovex.letstalkh.ui.screens.auth.ExistingUserRecoveryScreen
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryScreen
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel
import com.zenrovex.letstalkh.ui.screens.auth.SelectLanguageScreen
import com.zenrovex.letstalkh.ui.screens.auth.SetBioScreen
import com.zenrovex.letstalkh.ui.screens.auth.SplashScreen
import com.zenrovex.letstalkh.ui.screens.auth.WelcomeScreen
import com.zenrovex.letstalkh.ui.screens.elite.EliteCongratulationsScreen
import com.zenrovex.letstalkh.ui.screens.elite.UpgradeToEliteScreen
import com.zenrovex.letstalkh.ui.screens.home.HomeScreen

/** The graph's routes. A screen's route is added with the screen. */
internal object Routes {
    const val SPLASH = "splash"
    const val LANGUAGE = "language"
    const val WELCOME = "welcome"
    const val REGISTRATION = "registration"
    const val RECOVERY = "recovery"
    const val DISPLAY_PICTURE = "display_picture"
    const val SET_BIO = "set_bio"
    const val ELITE_CONGRATS = "elite_congrats"
    const val UPGRADE_ELITE = "upgrade_elite"
    const val REFERRAL_CODE = "referral_code"
    const val PIN_ENTRY = "pin_entry"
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
                onNavigateToRegistration = { navController.replace(Routes.LANGUAGE) },
                onNavigateToPinEntry = { navController.replace(Routes.PIN_ENTRY) },
                onNavigateToHome = { navController.replace(Routes.HOME) },
            )
        }
        composable(Routes.LANGUAGE) {
            SelectLanguageScreen(onContinue = { navController.replace(Routes.WELCOME) })
        }
        composable(Routes.WELCOME) {
            val registration: RegistrationViewModel = hiltViewModel()
            WelcomeScreen(
                onContinue = { navController.navigate(Routes.REGISTRATION) },
                onRecover = { navController.navigate(Routes.RECOVERY) },
                hasSavedSignup = registration.pendingSignupPin != null,
            )
        }
        composable(Routes.HOME) {
            // The screens that the home screen's other ways lead to come with their own routes; until then they
            // lead nowhere.
            HomeScreen(
                onNavigateToChat = {},
                onNavigateToGroupChat = {},
                onNavigateToBroadcastChat = {},
                onNavigateToContactInfo = {},
                onRequests = {},
                onNewContact = {},
                onCommunities = {},
                onFutureMessage = {},
                onLinkDevices = {},
                onStarredMessages = {},
                onTrashChats = {},
                onSettings = {},
                onOpenStatusCapture = {},
                onOpenTextStatus = {},
                onOpenAudioStatus = {},
                onOpenStatusViewer = {},
                onNavigateToCallDetail = {},
                onStartVoiceCall = { _, _ -> },
                onStartVideoCall = { _, _ -> },
                onStartGroupCall = { _, _ -> },
                onClearCallLog = {},
            )
        }
        composable(Routes.PIN_ENTRY) {
            PinEntryScreen(onAuthSuccess = { navController.replace(Routes.HOME) })
        }
        composable(Routes.RECOVERY) {
            ExistingUserRecoveryScreen(
                onBack = { navController.popBackStack() },
                onRecovered = OpenHomeAfterRegistrationReference9(navController),
                // The migration import arrives with the settings screens.
                onOpenMigration = {},
            )
        }
        composable(Routes.DISPLAY_PICTURE) {
            DisplayPictureScreen(
                onNext = { navController.replace(Routes.SET_BIO) },
                onSkip = { navController.replace(Routes.SET_BIO) },
            )
        }
        composable(Routes.SET_BIO) {
            SetBioScreen(onNextClicked = { navController.replace(Routes.ELITE_CONGRATS) })
        }
        composable(Routes.ELITE_CONGRATS) {
            EliteCongratulationsScreen(onNextClicked = { navController.replace(Routes.UPGRADE_ELITE) })
        }
        composable(Routes.UPGRADE_ELITE) {
            UpgradeToEliteScreen(
                onReferralCode = { navController.navigate(Routes.REFERRAL_CODE) },
                onSkip = OpenHomeAfterRegistrationReference9(navController),
            )
        }
        composable(Routes.REFERRAL_CODE, content = referralCodeScreen)
    }
}
