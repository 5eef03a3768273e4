package com.zenrovex.letstalkh.ui.screens.auth

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.AppSetting
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.LetsTalkhOnPrimary
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * First screen of a new install: the app language is picked from [AppSetting.languageTags].
 * Continue saves the choice as the app_language setting, applies it to the app and then
 * calls [onContinue].
 */
@Composable
fun SelectLanguageScreen(
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    val preferences = remember { SecurePreferences(context) }
    val configuration = LocalConfiguration.current
    // Starts on the language the app is showing, as the settings labels read it; a language the
    // app does not offer falls back to the saved setting.
    var selected by rememberSaveable {
        mutableStateOf(
            AppSetting.canonicalLanguageTag(configuration.locales[0].language)
                .takeIf { it in AppSetting.languageTags.values }
                ?: preferences.getAppSetting(AppSetting.APP_LANGUAGE)
        )
    }

    OnboardingPage(topPadding = 12.dp) {
        Spacer(Modifier.height(40.dp))
        Image(
            painter = painterResource(R.drawable.letstalkh_logo),
            contentDescription = null,
            modifier = Modifier.size(width = 150.dp, height = 92.dp)
        )

        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.pick_language_title),
            style = messageTextStyle(size = 22, weight = FontWeight.Bold),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(16.dp))
        // The map keeps its insertion order, so English comes first as in the settings.
        AppSetting.languageTags.forEach { (name, tag) ->
            Row(
                modifier = Modifier
                    .widthIn(max = 336.dp)
                    .fillMaxWidth()
                    .selectable(
                        selected = tag == selected,
                        role = Role.RadioButton,
                        onClick = { selected = tag }
                    )
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The row takes the tap, so the radio button only shows the state.
                RadioButton(
                    selected = tag == selected,
                    onClick = null,
                    modifier = Modifier.padding(12.dp),
                    colors = RadioButtonDefaults.colors(selectedColor = LetsTalkhPrimary)
                )
                Text(text = name, style = messageTextStyle(size = 16))
            }
        }

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                preferences.setAppSetting(AppSetting.APP_LANGUAGE, selected)
                applyAppLanguage(context, selected)
                onContinue()
            },
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(52.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LetsTalkhPrimary,
                contentColor = LetsTalkhOnPrimary
            ),
            content = ComposableSingletonsSelectLanguageScreenKt.continueButtonText
        )

        Spacer(Modifier.height(20.dp))
        // Takes the leftover height, pushing the Zenrovex logo to the bottom.
        Spacer(Modifier.weight(1f))
        OnboardingZenrovexLogo()
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Sets the app's own language through the platform's per-app language (Android 13 and later, the
 * languages of res/xml/locale_config.xml); the system then restarts the activity in it. Older
 * versions keep only the saved setting.
 */
internal fun applyAppLanguage(context: Context, tag: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(tag)
    }
}
