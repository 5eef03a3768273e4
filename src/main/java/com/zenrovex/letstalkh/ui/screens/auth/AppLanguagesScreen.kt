/*
 * Lets the user pick the app language from a radio list filtered by a search field. The saved tag
 * is read once into `selected`. Each row compares its tag with `selected` to draw its radio
 * button. A row tap first updates `selected`, then writes the setting through SecurePreferences,
 * then passes the tag to applyAppLanguage.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.AppSetting
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.screens.settings.SettingsPage
import com.zenrovex.letstalkh.ui.screens.settings.SettingsScroll
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * Settings' language page: the languages of [AppSetting.languageTags], searchable by name. A pick
 * is saved as the app_language setting and applied to the app at once.
 */
@Composable
fun AppLanguagesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // `remember` keeps one SecurePreferences instance for the life of this composition instead of
    // building a new one on each recomposition.
    val preferences = remember { SecurePreferences(context) }
    // Read only once. After that, only taps on this screen change `selected`, so a setting changed
    // elsewhere while the page is open does not show here.
    var selected by remember { mutableStateOf(preferences.getAppSetting(AppSetting.APP_LANGUAGE)) }
    // Plain `remember`, not `rememberSaveable`, so the search text is lost when the activity is
    // recreated.
    var query by remember { mutableStateOf("") }
    SettingsPage("App Language", onBack) {
        SettingsScroll {
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth(),
                placeholder = searchLanguageHintText, leadingIcon = searchIcon, singleLine = true,
            )
            // A blank query shows every language. Otherwise the trimmed query is matched
            // case-insensitively against the display name only, never the tag: " eng " matches a
            // name "English". If nothing matches, no rows are shown.
            AppSetting.languageTags.filter { (name, _) -> query.isBlank() || name.contains(query.trim(), ignoreCase = true) }.forEach { (name, tag) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(tag == selected, role = Role.RadioButton) {
                            // The state changes first so the radio moves at once, then the choice
                            // is saved, then it is applied.
                            selected = tag
                            preferences.setAppSetting(AppSetting.APP_LANGUAGE, tag)
                            applyAppLanguage(context, tag)
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The radio has no click handler of its own, so the whole row's `selectable`
                    // is the single tap target.
                    RadioButton(tag == selected, null, Modifier.padding(12.dp), colors = RadioButtonDefaults.colors(selectedColor = LetsTalkhPrimary))
                    Text(name, style = messageTextStyle(16))
                }
            }
        }
    }
}
