/*
 * Shows the unlock screen that lets the user in either with a typed PIN or with device
 * authentication, and calls onAuthSuccess once the view model reports success. The composable
 * collects PinEntryViewModel's uiState and sends the typed PIN to authenticate. It routes device
 * results to onBiometricSuccess or onBiometricRejected, and only the view model moves the state to
 * Authenticated. Both unlock buttons are enabled only while the state is Idle or Failed, so no
 * second request can start during Loading. The typed PIN and the last device error are local
 * remembered state, not view-model state.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.DeviceUnlockMethods
import com.zenrovex.letstalkh.ui.components.rememberDeviceAuthentication
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

@Composable
fun PinEntryScreen(
    onAuthSuccess: () -> Unit,
    viewModel: PinEntryViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // Remembered so one SecurePreferences instance survives recompositions; here it is only read
    // to learn which device unlock methods are configured.
    val secure = remember { SecurePreferences(context) }
    var pin by remember { mutableStateOf("") }
    var deviceAuthError by remember { mutableStateOf<String?>(null) }
    val uiState by viewModel.uiState.collectAsState()
    // Recomputed on every recomposition and used for the device button's enabled flag and icon;
    // the click handler reads the configuration again so the prompt uses the settings current at
    // click time.
    val deviceMethods = DeviceUnlockMethods.configured(secure)
    // Failed is matched by type with is because it carries message and attemptsRemaining, while
    // Idle is matched with ==.
    val canAuthenticate = uiState == PinEntryUiState.Idle || uiState is PinEntryUiState.Failed
    // The result callback stores errorMessage even on success, so a success with a null message
    // clears an older error; onBiometricSuccess is called only when success is true.
    val authenticateWithDevice = rememberDeviceAuthentication(
        title = "Unlock LetsTalkh",
        cancelLabel = "Use App PIN",
        onBiometricRejected = remember(viewModel) { viewModel::onBiometricRejected },
    ) { success, errorMessage ->
        deviceAuthError = errorMessage
        if (success) viewModel.onBiometricSuccess()
    }

    // Keyed on uiState, so the effect restarts on each state change and onAuthSuccess runs once
    // per move into Authenticated, not on every recomposition.
    LaunchedEffect(uiState) {
        if (uiState is PinEntryUiState.Authenticated) onAuthSuccess()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // imePadding plus verticalScroll let the content shift and scroll above the on-screen
        // keyboard instead of being covered by it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.letstalkh_logo),
                contentDescription = "LetsTalkh Logo",
                modifier = Modifier.size(100.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "LetsTalkh",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onBackground,
            )

            Spacer(Modifier.height(32.dp))

            Text(
                context.getString(R.string.security_entry_title),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onBackground,
            )

            Spacer(Modifier.height(24.dp))

            // Every character that is not a letter or digit is dropped, so pasting "ab-12 34"
            // leaves "ab1234"; the lambda writes through the pin state delegate, so remembering it
            // without keys still updates the current field.
            val onPinChange = remember { { v: String -> pin = v.filter { it.isLetterOrDigit() } } }
            OutlinedTextField(
                value = pin,
                onValueChange = onPinChange,
                modifier = Modifier.fillMaxWidth().authKeepVisible(),
                label = { Text(context.getString(R.string.security_label)) },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                isError = uiState is PinEntryUiState.Failed,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )

            if (uiState is PinEntryUiState.Failed) {
                // The explicit cast is needed because uiState is a delegated property, which
                // Kotlin cannot smart-cast after the is check.
                val err = uiState as PinEntryUiState.Failed
                Spacer(Modifier.height(8.dp))
                // The message and count are joined into one line, so a message "X" with
                // attemptsRemaining 3 reads "X (3 attempts remaining)".
                Text(
                    err.message + " (${err.attemptsRemaining} attempts remaining)",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(24.dp))

            // Counts characters after filtering, so a 7-character PIN keeps the button disabled
            // whatever the state.
            val submitEnabled = pin.length >= 8 && canAuthenticate
            // pin is read through its state delegate when the button is clicked, so the lambda
            // remembered per view model still sends the latest text, not the text from when it was
            // created.
            val onSubmit = remember(viewModel) { { viewModel.authenticate(pin) } }
            Button(
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = submitEnabled,
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary),
            ) {
                // The spinner replaces the label during Loading; canAuthenticate is false in that
                // state, so the button is also disabled.
                if (uiState is PinEntryUiState.Loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        context.getString(R.string.unlock_btn),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            val onUseDevice = remember(authenticateWithDevice, secure) {
                {
                    // The previous device error is cleared before a new prompt, so a stale message
                    // never shows beside a fresh attempt.
                    deviceAuthError = null
                    authenticateWithDevice(DeviceUnlockMethods.configured(secure))
                }
            }
            OutlinedButton(
                onClick = onUseDevice,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = deviceMethods.enabled && canAuthenticate,
                shape = RoundedCornerShape(26.dp),
            ) {
                // The icon follows a fixed order: face unlock first, then strong biometrics, and
                // the lock icon in every other case.
                Icon(
                    if (deviceMethods.faceUnlock) Icons.Default.Face
                    else if (deviceMethods.strongBiometrics) Icons.Default.Fingerprint
                    else Icons.Default.Lock,
                    contentDescription = null,
                    tint = AppColors.accent,
                )
                Spacer(Modifier.width(8.dp))
                Text("Use Device Authentication", color = AppColors.accent, fontSize = 16.sp)
            }

            // Shown only while an error message is held; a new attempt clears it, and each device
            // result replaces it.
            deviceAuthError?.let { error ->
                Text(
                    error,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Placed in the Box rather than the scrolling Column, so it stays fixed at the bottom edge
        // while the form scrolls.
        Image(
            painter = painterResource(R.drawable.zenrovex_logo),
            contentDescription = "Company Logo",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp)
                .height(38.dp),
        )
    }
}
