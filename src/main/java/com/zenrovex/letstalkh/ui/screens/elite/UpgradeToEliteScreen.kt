package com.zenrovex.letstalkh.ui.screens.elite

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.network.CheckoutPurpose
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The Elite offer: the benefits card, then Pay or Skip. Pay leads to the referral code step, where
 * the checkout starts; Skip leaves the offer without upgrading.
 */
@Composable
fun UpgradeToEliteScreen(
    onReferralCode: () -> Unit,
    onSkip: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surface)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(56.dp))

            // The same card look as the benefits card of the payment methods screen.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AppColors.soft),
                border = BorderStroke(1.dp, Color(0xFFF1C1C5)),
                content = UpgradeToEliteScreenComposableSingletons.benefitsCardContent
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Pay does not pay here: it only opens the referral code step.
            EliteOfferButton(onReferralCode, Color(0xFFB71C1C), UpgradeToEliteScreenComposableSingletons.payButtonContent)

            Spacer(modifier = Modifier.height(12.dp))

            EliteOfferButton(onSkip, Color(0xFF424242), UpgradeToEliteScreenComposableSingletons.skipButtonContent)

            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Starts the website checkout for Elite, with the typed referral code (Continue) or without one
 * (Skip). The link opens in the browser and the order stays pending until the website confirms
 * it; MainActivity checks the pending order when the app is resumed. The screen stays as it is
 * after the browser opens, and it is left with Back.
 */
@Composable
fun ReferralCodeScreen(
    viewModel: ReferralCodeViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // One checkout at a time: both buttons are disabled until the request has ended.
    fun startCheckout(referralCode: String) {
        busy = true
        error = null
        scope.launch {
            try {
                viewModel.openCheckout(context, CheckoutPurpose.ELITE, referralCode)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The view model's messages (by HTTP status, an unverified link) are shown as
                // they are; a failure without one gets the view model's generic text.
                error = e.message ?: "Could not start checkout. Please try again."
            } finally {
                busy = false
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surface)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(56.dp))

            Image(
                painter = painterResource(id = R.drawable.elite_logo),
                contentDescription = null,
                modifier = Modifier.size(64.dp)
            )

            Spacer(modifier = Modifier.height(28.dp))

            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("Referral code") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            )

            val message = error
            if (message != null) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            EliteOfferButton({ startCheckout(code) }, Color(0xFFB71C1C), UpgradeToEliteScreenComposableSingletons.continueButtonContent, enabled = !busy)

            Spacer(modifier = Modifier.height(12.dp))

            // Skip goes on to the same checkout without a referral code.
            EliteOfferButton({ startCheckout("") }, Color(0xFF424242), UpgradeToEliteScreenComposableSingletons.skipButtonContent, enabled = !busy)

            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/** The offer's round, raised buttons: a fixed width, the given colour and content. */
@Composable
private fun EliteOfferButton(
    onClick: () -> Unit,
    containerColor: Color,
    content: @Composable RowScope.() -> Unit,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .width(240.dp)
            .height(48.dp),
        shape = RoundedCornerShape(50.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp),
        content = content
    )
}
