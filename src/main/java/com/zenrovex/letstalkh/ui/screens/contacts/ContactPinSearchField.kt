/*
 * Renders a search field for a six-digit contact PIN shown after a fixed "LT" prefix. Both the
 * displayed value and every edit pass through contactPinDigits, so the caller only ever receives
 * up to six ASCII digits and must pass them back as value. The trailing search icon and the
 * keyboard's search action share one trigger, which fires only when the field is enabled and holds
 * exactly six digits.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.ui.theme.AppColors

/** Keeps only the decimal digits of [raw], at most six of them. */
internal fun contactPinDigits(raw: String): String = raw
    .mapNotNull { char -> char.digitToIntOrNull()?.let { digit -> ('0' + digit) } }
    .take(6)
    .joinToString("")

/** The fixed "LT" shown before the six digits; it is not part of the field's value. */
@Composable
private fun ContactPinPrefix() {
    Text("LT")
}

/**
 * The caller owns the text state; the field shows whatever value it receives, normalised, rather
 * than keeping its own copy.
 */
@Composable
fun ContactPinSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    autoFocus: Boolean = true,
    enabled: Boolean = true
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // A caller-supplied value is normalised again here, so a Unicode digit such as "٣" is shown
    // and searched as "3".
    val digits = contactPinDigits(value)
    // The lambda is rebuilt whenever one of these keys changes, so it never searches with stale
    // digits or a stale enabled flag.
    val triggerSearch = remember(enabled, digits, onSearch, keyboardController) {
        {
            if (enabled && digits.length == 6) {
                keyboardController?.hide()
                // The full PIN is the "LT" prefix followed by the six digits.
                onSearch("LT$digits")
            }
        }
    }

    // Runs on first composition and again whenever autoFocus changes; when it turns false, nothing
    // happens and focus stays where it is.
    LaunchedEffect(autoFocus) {
        if (autoFocus) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    // Forcing left-to-right keeps the prefix before the digits even under a right-to-left locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        OutlinedTextField(
            value = digits,
            onValueChange = { candidate ->
                val sanitized = contactPinDigits(candidate)
                onValueChange(sanitized)
                if (sanitized.length == 6 && sanitized != digits) {
                    // The keyboard hides only when an edit newly completes six digits: typing "6"
                    // after "12345" hides it, but pasting "1234567" over "123456" sanitises to the
                    // same text and does not.
                    keyboardController?.hide()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .testTag("contact_pin_search")
                .semantics {
                    contentDescription = "Contact PIN digits"
                },
            enabled = enabled,
            singleLine = true,
            placeholder = { Text("000000") },
            trailingIcon = {
                IconButton(
                    onClick = triggerSearch,
                    enabled = enabled && digits.length == 6
                ) {
                    // The tint depends only on the digit count, so a disabled field holding six
                    // digits still shows the accent colour.
                    Icon(
                        Icons.Default.Search,
                        contentDescription = "Search contact by PIN",
                        tint = if (digits.length == 6) AppColors.accent else AppColors.muted
                    )
                }
            },
            prefix = { ContactPinPrefix() },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Search
            ),
            keyboardActions = KeyboardActions(onSearch = { triggerSearch() }),
            shape = RoundedCornerShape(24.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = AppColors.accent,
                unfocusedBorderColor = AppColors.border,
                focusedContainerColor = AppColors.soft,
                unfocusedContainerColor = AppColors.soft
            )
        )
    }
}
