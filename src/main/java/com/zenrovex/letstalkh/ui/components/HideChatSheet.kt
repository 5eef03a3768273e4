/*
 * Collects a password in a bottom sheet to hide or unhide chats. HideChatSheet checks
 * SecurePreferences to decide whether the password is verified or newly set, or it switches to
 * HiddenChatRecovery when the user asks for a reset. ChatPasswordSheet holds the typed text, a
 * submitting flag and an error message. Its local submit runs the caller's suspend onSubmit in a
 * coroutine and turns the Boolean result or exception into onSuccess or an inline error. While a
 * submit runs, the sheet will not close and its field and buttons are disabled.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Builds one family entry per listed weight, all from the same nunito resource, with a weight
 * variation setting equal to that weight. This lets a variable font render each weight, such as
 * SemiBold at 600, instead of relying on synthetic bolding.
 */
internal val ChatFlowFont =
    FontFamily(
        listOf(
            FontWeight.ExtraLight,
            FontWeight.Light,
            FontWeight.Normal,
            FontWeight.Medium,
            FontWeight.SemiBold,
            FontWeight.Bold,
        ).map { fontWeight ->
            Font(
                resId = R.font.nunito,
                weight = fontWeight,
                variationSettings = FontVariation.Settings(FontVariation.weight(fontWeight.weight)),
            )
        },
    )

/**
 * Single-face family used only for the labels of PasswordActionButton.
 */
private val ChatButtonFont = FontFamily(Font(R.font.cambay_regular))
val ChatFlowPrimary = Color(0xFFB80F0A)

/**
 * Chooses between the recovery flow and the password sheet, and decides whether the sheet verifies
 * an existing password or sets a new one.
 */
@Composable
fun HideChatSheet(
    peerIds: Set<String>,
    displayName: String,
    peerPin: String,
    unhide: Boolean = false,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onPasswordReset: () -> Unit = onDismiss,
    viewModel: ChatPrivacyViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // Remembered without keys, so one SecurePreferences instance is kept for the life of this
    // composition.
    val securePrefs = remember { SecurePreferences(context) }
    val hasCompletePasswordState =
        remember(peerIds) {
            // True when hiding; when unhiding, true only if every peer id has a stored password.
            // For example, unhide with ids {a, b} where only a has a password gives false. An
            // empty set gives true, because all() on an empty collection is true.
            !unhide || peerIds.all { peerId -> securePrefs.hasChatPassword(peerId) }
        }
    // The sheet verifies only when unhiding and every peer has a password. Otherwise even an
    // unhide request is shown as the set-password layout, so the user first creates the missing
    // password.
    val verifyPassword = unhide && hasCompletePasswordState
    // Keyed on peerIds, so switching to a different set of peers closes any open recovery view.
    var showRecovery by remember(peerIds) { mutableStateOf(false) }

    if (showRecovery) {
        HiddenChatRecovery(
            peerIds = peerIds,
            displayName = displayName,
            peerPin = peerPin,
            onDismiss = { showRecovery = false },
            onComplete = {
                showRecovery = false
                Toast.makeText(
                    context,
                    "Password reset. Search this user's PIN and use your new password to unhide the chat.",
                    Toast.LENGTH_LONG,
                ).show()
                onPasswordReset()
            },
        )
        // Returning here keeps the password sheet out of the composition while recovery is shown,
        // so the two sheets are never displayed together.
        return
    }

    ChatPasswordSheet(
        displayName = displayName,
        peerPin = peerPin,
        unhide = verifyPassword,
        onDismiss = onDismiss,
        onSuccess = {
            if (unhide && !hasCompletePasswordState) {
                // Shown only when an unhide request fell back to setting a password, to tell the
                // user that the password they just set is the one to use next time.
                Toast.makeText(
                    context,
                    "Password set. Use it to unhide this chat.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            onSuccess()
        },
        onSubmit = { pin ->
            viewModel.submit(peerIds, pin, verifyPassword)
        },
        onForgotPassword = { showRecovery = true },
    )
}

/**
 * Renders the sheet and runs submission. The caller's onSubmit decides success; this function only
 * manages input, busy state and error text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatPasswordSheet(
    displayName: String,
    peerPin: String,
    unhide: Boolean = false,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onSubmit: suspend (String) -> Boolean,
    onForgotPassword: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val coroutineScope = rememberCoroutineScope()

    // Typed password, busy flag and current error message. All are local state, so they reset when
    // the sheet leaves the composition.
    var pin by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // skipPartiallyExpanded opens the sheet fully. confirmValueChange rejects a move to Hidden
    // while submitting, so a drag cannot close the sheet mid-request.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { newState ->
                !submitting || newState != SheetValue.Hidden
            },
        )

    // Shared by the IME Done action and the main button.
    fun submit() {
        // Guards against a second submit while one is running, for example Done pressed and then a
        // button tapped.
        if (submitting) return
        if (pin.isBlank()) {
            // A blank or whitespace-only entry is rejected here, before onSubmit is called.
            error = "Enter a password"
            return
        }

        submitting = true
        error = null
        // Hides the keyboard before the request so the error text and buttons are not covered when
        // the result arrives.
        keyboardController?.hide()
        coroutineScope.launch {
            try {
                // A true result closes the flow through onSuccess. A false result stays on the
                // sheet with a message worded by mode.
                if (onSubmit(pin)) {
                    onSuccess()
                } else {
                    error =
                        if (unhide) {
                            "Incorrect password"
                        } else {
                            "Password does not match"
                        }
                }
            } catch (_: IllegalArgumentException) {
                // An IllegalArgumentException from onSubmit is shown as a wrong password when
                // unhiding, or as an invalid password when setting one.
                error =
                    if (unhide) {
                        "Incorrect password"
                    } else {
                        "Enter a valid password"
                    }
            } catch (_: Throwable) {
                // Any other failure gets a generic retry message.
                error = "Could not save password. Try again."
            } finally {
                // Runs on every outcome, so the field and buttons are enabled again after success,
                // failure or exception.
                submitting = false
            }
        }
    }

    val configuration = LocalConfiguration.current
    // Leaves 18dp of the screen width unused; for example, a 360dp screen gives 342dp. The value
    // is capped at 480dp below, so a 600dp screen gives 480dp rather than 582dp.
    val sheetWidth = (configuration.screenWidthDp - 18).dp
    val sheetShape =
        RoundedCornerShape(
            topStart = 35.dp,
            topEnd = 35.dp,
        )

    // Dismissal through the scrim or back is ignored while submitting, matching the
    // confirmValueChange rule above.
    ModalBottomSheet(
        onDismissRequest = {
            if (!submitting) onDismiss()
        },
        sheetState = sheetState,
        containerColor = AppColors.soft,
        sheetMaxWidth = sheetWidth.coerceAtMost(480.dp),
        shape = sheetShape,
        scrimColor = Color.Black.copy(alpha = 0.4f),
        dragHandle = null,
        modifier = Modifier.offset(x = 2.dp),
    ) {
        // The minimum height is smaller in unhide mode because the header with the name, PIN and
        // copy control is left out. verticalScroll keeps the content reachable when it is taller
        // than the space available.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = if (unhide) 192.dp else 321.dp)
                    .padding(horizontal = 32.5.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header appears only when setting a password. It shows the peer's name and PIN so
            // the user can note them for unhiding later.
            if (!unhide) {
                Text(
                    text = "Save User’s PIN & Password details\nsomewhere to Unhide this Chat",
                    color = AppColors.text,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    letterSpacing = 0.sp,
                    fontFamily = ChatFlowFont,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(30.dp))

                Row(
                    horizontalArrangement =
                        Arrangement.spacedBy(30.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.width(96.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = displayName,
                            color = AppColors.text,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                            letterSpacing = 0.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = ChatFlowFont,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(modifier = Modifier.height(5.dp))
                        Text(
                            text = peerPin,
                            color = AppColors.text,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                            letterSpacing = 0.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = ChatFlowFont,
                            textAlign = TextAlign.Center,
                        )
                    }

                    // mergeDescendants makes the icon and its label one accessible element. That
                    // element is announced by this description, which is why the image's own
                    // contentDescription is null.
                    Column(
                        modifier =
                            Modifier
                                .semantics(mergeDescendants = true) {
                                    contentDescription = "Copy user PIN"
                                }.clickable {
                                    // Copies the PIN as plain text with the label "User PIN", then
                                    // confirms with a short toast.
                                    val clipboard =
                                        context.getSystemService(Context.CLIPBOARD_SERVICE)
                                            as ClipboardManager
                                    clipboard.setPrimaryClip(
                                        ClipData.newPlainText("User PIN", peerPin),
                                    )
                                    Toast.makeText(
                                        context,
                                        "PIN copied",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }.width(60.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Loads an SVG from raw resources through Coil, so the SvgDecoder factory
                        // is required to decode it.
                        AsyncImage(
                            model =
                                ImageRequest.Builder(context)
                                    .data(R.raw.hide_chat_copy)
                                    .decoderFactory(SvgDecoder.Factory())
                                    .build(),
                            contentDescription = null,
                            modifier = Modifier.size(33.dp, 35.dp),
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        Text(
                            text = "Copy",
                            color = AppColors.text,
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            letterSpacing = 0.sp,
                            fontWeight = FontWeight.Light,
                            fontFamily = ChatFlowFont,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(30.dp))
            }

            // The border turns to the theme error colour while an error message is set, and back
            // to black once it is cleared.
            Surface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(37.dp),
                shape = RoundedCornerShape(35.dp),
                color = AppColors.surface,
                border =
                    BorderStroke(
                        0.5.dp,
                        if (error == null) {
                            Color.Black
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                    ),
            ) {
                BasicTextField(
                    value = pin,
                    onValueChange = {
                        pin = it
                        error = null
                    },
                    textStyle =
                        TextStyle(
                            color = AppColors.text,
                            fontSize = 12.sp,
                            fontFamily = ChatFlowFont,
                        ),
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    singleLine = true,
                    enabled = !submitting,
                    visualTransformation = PasswordVisualTransformation(),
                    cursorBrush = SolidColor(AppColors.accent),
                    modifier =
                        Modifier
                            .semantics {
                                contentDescription = if (unhide) "Enter Password" else "Set Password"
                            }.padding(horizontal = 14.dp),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn only while the field is empty.
                            // innerTextField is always drawn, so the cursor and masked text still
                            // appear.
                            if (pin.isEmpty()) {
                                Text(
                                    text = if (unhide) "Enter Password" else "Set  Password",
                                    color = AppColors.text,
                                    fontSize = 12.sp,
                                    fontFamily = ChatFlowFont,
                                    letterSpacing = 0.sp,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }

            // Error text sits directly under the field and takes space only when a message exists.
            error?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            Spacer(modifier = Modifier.height(if (unhide) 25.dp else 30.dp))

            Row(
                horizontalArrangement =
                    Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The label switches to a waiting message while busy. The button is 118dp wide in
                // unhide mode so it fits beside Cancel, or 188dp when it stands alone.
                PasswordActionButton(
                    label = if (submitting) "Please wait…" else if (unhide) "Unhide Chat" else "Hide Chat",
                    enabled = !submitting,
                    width = if (unhide) 118 else 188,
                    onClick = ::submit,
                )
                // Cancel is offered only in unhide mode. In set mode the sheet is closed by
                // dismissing it.
                if (unhide) {
                    PasswordActionButton(
                        label = "Cancel",
                        enabled = !submitting,
                        width = 118,
                        onClick = onDismiss,
                    )
                }
            }

            // Shown only when unhiding and a recovery callback was given. Through HideChatSheet
            // this means only when every peer already has a stored password.
            if (unhide && onForgotPassword != null) {
                TextButton(
                    onClick = {
                        pin = ""
                        onForgotPassword()
                    },
                    enabled = !submitting,
                ) {
                    Text(
                        text = "Forgot Password?",
                        fontFamily = ChatFlowFont,
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                        letterSpacing = 0.sp,
                    )
                }
            }
        }
    }
}

/**
 * A fixed-size dark rounded button whose width is given in dp by the caller.
 */
@Composable
private fun PasswordActionButton(
    label: String,
    enabled: Boolean,
    width: Int,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        modifier =
            Modifier
                .width(width.dp)
                .height(38.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Color(0xFF26272B),
                contentColor = Color(0xFFFFFEFE),
            ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = label,
            fontFamily = ChatButtonFont,
            fontSize = 12.sp,
            letterSpacing = 0.sp,
        )
    }
}
