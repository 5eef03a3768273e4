/*
 * Holds the settings home list and the sub-pages it opens in place. SettingsScreen keeps the open
 * page's title in saveable state and branches on it. A null or unknown title shows SettingsHome,
 * whose rows report their title back; that title either goes to a navigation callback or becomes
 * the open page. Most sub-pages share the one SettingsViewModel: they read busy state, messages,
 * the account and contacts from it and write through its save and set methods. Edit and audience
 * dialogs are kept in local state. The file also has the shared switch and choice rows and a
 * helper that opens the device security screen.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.zenrovex.letstalkh.data.AudienceRule
import com.zenrovex.letstalkh.data.ProfileAudience
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.ui.components.HideChatSheet
import com.zenrovex.letstalkh.ui.components.DeviceUnlockMethods
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.screens.auth.MasterRecoveryKeyDialog
import com.zenrovex.letstalkh.ui.screens.auth.OtpVerificationContent
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * The settings list and the pages it opens in place. Pages with their own route (language, data
 * migration, delete account, diagnostics, my QR code) and pages the app has not got go through the
 * callbacks.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onMyQrCode: () -> Unit,
    onLanguage: () -> Unit,
    onDataMigration: () -> Unit,
    onDeleteAccount: () -> Unit,
    onDiagnostics: () -> Unit,
    onPlaceholder: (String) -> Unit,
    vm: SettingsViewModel = hiltViewModel(),
) {
    // rememberSaveable keeps the open page across configuration changes. The value is the row's
    // title, so renaming a row in SettingsHome also needs the matching branch renamed here.
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    val close = { page = null }
    // BackHandler is added only while a page is open. System back then closes the page first, and
    // on the list it passes to whatever handles back outside.
    if (page != null) BackHandler(onBack = close)
    // A title with no branch here falls to SettingsHome, so a title that doesn't match shows the
    // list instead of failing.
    when (page) {
        "Profile" -> ProfileSettings(vm, close)
        "Account & Privacy" -> AccountPrivacySettings(vm, close)
        "Chat" -> ChatSettings(vm, close)
        "Notifications" -> NotificationSettings(vm, close)
        "Group" -> GroupSettings(vm, close)
        "Calls" -> CallSettings(vm, close)
        "Blocked Contacts" -> BlockedContactsSettings(vm, close)
        "Security Lock" -> SecurityLockSettings(vm, close)
        "Restore hidden chat" -> RestoreHiddenChatSettings(vm, close)
        "Chat backup" -> ChatBackupSettings(close)
        else -> SettingsHome(vm, onBack, onMyQrCode) { title ->
            when (title) {
                "Language" -> onLanguage()
                "Data Migration" -> onDataMigration()
                "Delete Account" -> onDeleteAccount()
                "App Diagnostics" -> onDiagnostics()
                "Donate", "Invite Friend(s)" -> onPlaceholder(title)
                else -> page = title
            }
        }
    }
}

/**
 * Builds the home list: optional search, a profile header and one row per entry. Each entry sets
 * either a settings glyph or a material icon, never both.
 */
@Composable
private fun SettingsHome(vm: SettingsViewModel, onBack: () -> Unit, onMyQrCode: () -> Unit, open: (String) -> Unit) {
    // Search state uses plain remember, so it resets whenever a page is opened and this list
    // leaves composition.
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val rows: List<Triple<String, SettingsGlyph?, androidx.compose.ui.graphics.vector.ImageVector?>> = listOf(
        Triple("Profile", null, Icons.Default.AccountCircle),
        Triple("Account & Privacy", null, Icons.Default.Lock),
        Triple("Chat", null, Icons.Default.Chat),
        Triple("Notifications", null, Icons.Default.Notifications),
        Triple("Language", null, Icons.Default.Language),
        Triple("Donate", null, Icons.Default.Favorite),
        Triple("Invite Friend(s)", null, Icons.Default.PersonAdd),
        Triple("Group", SettingsGlyph.Group, null),
        Triple("Calls", SettingsGlyph.Calls, null),
        Triple("Blocked Contacts", SettingsGlyph.BlockedContacts, null),
        Triple("Security Lock", SettingsGlyph.SecurityLock, null),
        Triple("Chat backup", SettingsGlyph.ChatBackup, null),
        Triple("Restore hidden chat", SettingsGlyph.RestoreHiddenChat, null),
        Triple("Data Migration", SettingsGlyph.DataMigration, null),
        Triple("Delete Account", SettingsGlyph.DeleteAccount, null),
        Triple("App Diagnostics", null, Icons.Default.BugReport),
    )
    // The search button toggles the field and clears the query, so closing search always brings
    // back the full list.
    SettingsPage("Settings", onBack, actions = {
        IconButton({ searching = !searching; query = "" }, content = `ComposableSingletons$SettingsScreenKt`.searchSettingsIcon)
    }) {
        SettingsScroll {
            if (searching) OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = `ComposableSingletons$SettingsScreenKt`.searchSettingsPlaceholder, singleLine = true)
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                // Tapping the avatar opens the Profile page, the same as the Profile row.
                SettingsAvatar(vm.photo, vm.preferences.isElite(), 64.dp) { open("Profile") }
                Column(Modifier.weight(1f)) {
                    Text(vm.displayName, style = messageTextStyle(16, FontWeight.SemiBold))
                    // The account PIN shows under the name, or nothing when it is null.
                    Text(vm.preferences.pin.orEmpty(), color = SettingsMuted, style = messageTextStyle(12))
                }
                IconButton(onMyQrCode, content = `ComposableSingletons$SettingsScreenKt`.myQrCodeIcon)
            }
            vm.message?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
            // Rows whose title contains the trimmed query, in any case, are kept. For example,
            // "chat" keeps Chat, Chat backup and Restore hidden chat. A blank query keeps every
            // row. Tapping a row clears any message before opening it.
            rows.filter { query.isBlank() || it.first.contains(query.trim(), ignoreCase = true) }.forEach { (title, glyph, icon) ->
                SettingsRow(title, icon = icon, glyph = glyph, onClick = { vm.message = null; open(title) })
            }
            ZenrovexFooter()
        }
    }
}

/** A row whose value is edited in a dialog, and whose audience is chosen with its Privacy button. */
@Composable
private fun ProfileField(vm: SettingsViewModel, field: String, title: String, value: String, privacyField: String = field, hint: (@Composable () -> Unit)? = null) {
    // Two flags drive the dialogs: editing opens the value editor and privacy opens the audience
    // dialog.
    var editing by remember { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    // remember(value) starts the draft again whenever the saved value changes. Opening the editor
    // copies the value too, so a cancelled edit does not carry over.
    var text by remember(value) { mutableStateOf(value) }
    // A blank value shows "Not set". The row opens the editor, and the trailing Privacy button
    // opens the audience dialog.
    SettingsRow(title, value.ifBlank { "Not set" }, onClick = { text = value; editing = true }, trailing = {
        TextButton({ privacy = true }, content = `ComposableSingletons$SettingsScreenKt`.privacyButtonText)
    })
    // Save passes the field and draft to saveProfile, and the dialog closes only when saveProfile
    // runs its callback. Save is disabled while busy.
    if (editing) AlertDialog(
        onDismissRequest = { editing = false },
        title = { Text(settingsLabel(title)) },
        text = { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("New " + settingsLabel(title).lowercase()) }, placeholder = hint) },
        confirmButton = { TextButton({ vm.saveProfile(field, text) { editing = false } }, enabled = !vm.busy) { Text(settingsLabel("Save")) } },
        dismissButton = { TextButton({ editing = false }) { Text(settingsLabel("Cancel")) } },
    )
    // The audience is stored under privacyField, which is the edited field unless the caller
    // passes another key.
    if (privacy) AudienceDialog(vm, privacyField, title) { privacy = false }
}

/**
 * Edits one field's audience rule. It starts from the rule the account holds for the field, and
 * keeps the choice and picked user ids locally until Save.
 */
@Composable
private fun AudienceDialog(vm: SettingsViewModel, field: String, title: String, onDismiss: () -> Unit) {
    val current = vm.account.rule(field)
    var choice by remember { mutableStateOf(current.selection) }
    var picked by remember { mutableStateOf(current.contacts.toSet()) }
    var search by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${settingsLabel(title)}: ${settingsLabel("Privacy")}") },
        text = {
            Column {
                ProfileAudience.entries.forEach { option ->
                    Row(Modifier.fillMaxWidth().clickable { choice = option }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(choice == option, { choice = option })
                        Text(option.label)
                    }
                }
                // The contact picker appears only for EXCEPT and ONLY, the two choices that name
                // contacts.
                if (choice == ProfileAudience.EXCEPT || choice == ProfileAudience.ONLY) {
                    OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), placeholder = `ComposableSingletons$SettingsScreenKt`.searchContactsPlaceholder, singleLine = true)
                    // Matches name or PIN in any case and lists at most 20 contacts. Contacts past
                    // the first 20 matches can only be reached by narrowing the search.
                    vm.contacts.filter { search.isBlank() || it.displayName.contains(search, true) || it.pin.contains(search, true) }.take(20).forEach { contact ->
                        Row(Modifier.fillMaxWidth().toggleable(contact.userId in picked, role = Role.Checkbox) { picked = if (it) picked + contact.userId else picked - contact.userId }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(contact.userId in picked, null)
                            // A contact with a blank name is listed by its PIN.
                            Text(contact.displayName.ifBlank { contact.pin })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton({
                // For any choice but EXCEPT or ONLY, an empty list is saved, so contacts picked
                // earlier are dropped. For example, picking two under ONLY and then switching to
                // another choice saves none.
                val contacts = if (choice == ProfileAudience.EXCEPT || choice == ProfileAudience.ONLY) picked.toList() else emptyList()
                // The rule carries the choice's wire value. onDismiss is passed to saveAudience,
                // so the dialog closes when saveAudience calls it back.
                vm.saveAudience(field, AudienceRule(choice.wire, contacts), onDismiss)
            }, enabled = !vm.busy) { Text(settingsLabel("Save")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(settingsLabel("Cancel")) } },
    )
}

/**
 * Builds the profile page: the photo with its options menu, four editable fields, and the photo's
 * audience. The gallery and the camera both end in publishPhoto with a URI.
 */
@Composable
private fun ProfileSettings(vm: SettingsViewModel, onBack: () -> Unit) {
    var options by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) vm.publishPhoto(uri) }
    // TakePicturePreview returns a bitmap, not a file. It is written as JPEG at quality 90 to a
    // new temp file in the cache directory, and that file's URI is published.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) vm.publishPhoto(android.net.Uri.fromFile(java.io.File.createTempFile("profile_", ".jpg", context.cacheDir).also { file ->
            file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        }))
    }
    SettingsPage("Profile", onBack) {
        SettingsScroll {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                SettingsAvatar(vm.photo, vm.preferences.isElite(), 96.dp) { viewing = true }
                // The edit button sits at the bottom centre, pushed 80 dp to the right so it lands
                // near the avatar's edge.
                IconButton({ options = true }, Modifier.align(Alignment.BottomCenter).padding(start = 80.dp), content = `ComposableSingletons$SettingsScreenKt`.changeProfilePhotoIcon)
            }
            vm.message?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
            ProfileField(vm, "name", "Display Name", vm.displayName)
            // Bio is saved as "bio", but its audience is kept under "biodata".
            ProfileField(vm, "bio", "Bio", vm.account.biodata, privacyField = "biodata")
            // Date of birth has a placeholder hint in the edit field.
            ProfileField(vm, "date_of_birth", "Date of birth", vm.account.date_of_birth, hint = `ComposableSingletons$SettingsScreenKt`.dateFormatHint)
            ProfileField(vm, "brainchild", "Brainchild", vm.account.brainchild)
        }
    }
    if (options) AlertDialog(
        onDismissRequest = { options = false },
        title = `ComposableSingletons$SettingsScreenKt`.profilePhotoTitle,
        text = {
            Column {
                TextButton({ options = false; viewing = true }, content = `ComposableSingletons$SettingsScreenKt`.viewPhotoButtonText)
                TextButton({ options = false; gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, content = `ComposableSingletons$SettingsScreenKt`.chooseFromGalleryButtonText)
                TextButton({ options = false; camera.launch(null) }, content = `ComposableSingletons$SettingsScreenKt`.takePhotoButtonText)
                TextButton({ options = false; privacy = true }, content = `ComposableSingletons$SettingsScreenKt`.privacyButtonText)
                // Remove is offered only while a photo is set.
                if (vm.photo != null) TextButton({ options = false; vm.removePhoto() }, content = `ComposableSingletons$SettingsScreenKt`.removePhotoButtonText)
            }
        },
        confirmButton = { TextButton({ options = false }, content = `ComposableSingletons$SettingsScreenKt`.closeButtonText) },
    )
    // The enlarged view passes false where the other avatars pass isElite().
    if (viewing) AlertDialog(
        onDismissRequest = { viewing = false },
        text = { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { SettingsAvatar(vm.photo, false, 220.dp) } },
        confirmButton = { TextButton({ viewing = false }, content = `ComposableSingletons$SettingsScreenKt`.closeButtonText) },
    )
    // The photo's audience is stored under the "photo" field.
    if (privacy) AudienceDialog(vm, "photo", "Profile photo") { privacy = false }
}

/**
 * Shows one of three states, in this order: the code entry whenever vm.otpEmail is non-null, else
 * the new-email form while changing, else a Change button. The recovery key dialog sits on top of
 * the page.
 */
@Composable
private fun AccountPrivacySettings(vm: SettingsViewModel, onBack: () -> Unit) {
    var changing by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    // The typed code is keyed on the session's expiresAt, so it is cleared whenever that value
    // changes.
    var code by remember(vm.otpSession.expiresAt) { mutableStateOf("") }
    var recoveryKey by remember { mutableStateOf(false) }
    SettingsPage("Account & Privacy", onBack) {
        SettingsScroll {
            SettingsRow("Email Address", vm.account.email.ifBlank { "Not set" } + if (vm.account.email_verified) " (verified)" else "", onClick = null)
            when {
                // A non-null otpEmail shows the code entry whatever changing holds. Resend uses
                // the pending email. Verifying closes the form and clears the email once
                // verifyEmail calls back.
                vm.otpEmail != null -> {
                    OtpVerificationContent(vm.otpSession, vm.busy, code, { code = it }, { vm.sendEmailOtp(vm.otpEmail.orEmpty()) }, { vm.verifyEmail(code) { changing = false; email = "" } })
                    TextButton({ vm.cancelEmail() }) { Text(settingsLabel("Cancel")) }
                }
                changing -> {
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = `ComposableSingletons$SettingsScreenKt`.emailAddressLabel, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Send code needs the view model to be idle and a non-blank email.
                        SettingsPill("Send code", { vm.sendEmailOtp(email) }, enabled = !vm.busy && email.isNotBlank(), red = true)
                        SettingsPill("Cancel", { changing = false })
                    }
                }
                else -> OutlinedButton({ changing = true }, content = `ComposableSingletons$SettingsScreenKt`.changeEmailButtonText)
            }
            SettingsRow("Recovery Master Key", "Show the key that recovers this account", icon = Icons.Default.Lock, onClick = { recoveryKey = true })
            vm.message?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
        }
    }
    if (recoveryKey) MasterRecoveryKeyDialog(onClose = { recoveryKey = false })
}

@Composable
private fun BlockedContactsSettings(vm: SettingsViewModel, onBack: () -> Unit) {
    // loadBlocked runs once each time this page enters composition, since the key is Unit.
    LaunchedEffect(Unit) { vm.loadBlocked() }
    SettingsPage("Blocked Contacts", onBack) {
        SettingsScroll {
            // The empty notice shows only while the list is empty and vm.busy is false.
            if (vm.blocked.isEmpty() && !vm.busy) Text("No blocked contacts", color = SettingsMuted, style = messageTextStyle(13))
            // A contact with a blank display name is listed by its PIN. Unblock is disabled while
            // busy.
            vm.blocked.forEach { contact ->
                SettingsRow(contact.display_name.ifBlank { contact.pin }, contact.pin, onClick = null, trailing = {
                    SettingsPill("Unblock", { vm.unblock(contact) }, enabled = !vm.busy)
                })
            }
            vm.message?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
        }
    }
}

/** Opens the system screen where the device's face, fingerprint or passcode is set up. */
internal fun openDeviceSettings(hasFaceHardware: Boolean, context: Context, vm: SettingsViewModel) {
    // ACTION_BIOMETRIC_ENROLL is used only on API R and up, and only when the device has face
    // hardware. Every other case opens the general security screen.
    val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasFaceHardware) Settings.ACTION_BIOMETRIC_ENROLL else Settings.ACTION_SECURITY_SETTINGS
    try {
        // FLAG_ACTIVITY_NEW_TASK lets this start work from a Context that is not an Activity.
        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // A device with no matching screen throws ActivityNotFoundException. It is turned into a
        // message on the page instead of a crash.
        vm.message = "Open your phone's security settings to set up device authentication."
    }
}

/**
 * The app lock and fingerprint switches write straight to preferences and copy the value into
 * local state. Face and passcode go through vm.setSetting. The three unlock switches are enabled
 * only while the lock is on and the device offers that method. Each contact row below opens
 * HideChatSheet for that chat.
 */
@Composable
private fun SecurityLockSettings(vm: SettingsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    var locked by remember { mutableStateOf(vm.preferences.isAppLockEnabled()) }
    var biometric by remember { mutableStateOf(vm.preferences.isBiometricEnabled()) }
    var search by remember { mutableStateOf("") }
    var chat by remember { mutableStateOf<ContactEntity?>(null) }
    // Availability is read again on each resume, so a method set up in the system screen shows
    // once the user comes back.
    var available by remember { mutableStateOf(DeviceUnlockMethods.available(context)) }
    LifecycleResumeEffect(Unit) {
        available = DeviceUnlockMethods.available(context)
        SecurityLockPauseOrDisposeEffect(this)
    }
    // vm.revision is read and thrown away here. This ties the value to revision, so it is computed
    // again whenever a change to revision recomposes the page.
    val configured = DeviceUnlockMethods.configured(vm.preferences).also { vm.revision }
    SettingsPage("Security Lock", onBack) {
        SettingsScroll {
            // The row tap and the switch both flip the app lock. Turning it off does not clear the
            // fingerprint, face or passcode flags; their switches are only disabled.
            SettingsRow("Security Lock", "Ask for your security PIN each time LetsTalkh opens", glyph = SettingsGlyph.SecurityLock, onClick = { vm.preferences.setAppLockEnabled(!locked); locked = !locked }, trailing = {
                Switch(locked, { vm.preferences.setAppLockEnabled(it); locked = it })
            })
            // Fingerprint needs strong biometrics. The row shows "Not set up on this device" when
            // the device doesn't offer it.
            SettingsRow("Fingerprint", if (available.strongBiometrics) null else "Not set up on this device", onClick = null, modifier = Modifier.toggleable(biometric, locked && available.strongBiometrics, Role.Switch) { vm.preferences.setBiometricEnabled(it); biometric = it }, trailing = {
                Switch(biometric, null, enabled = locked && available.strongBiometrics)
            })
            SettingsRow("Face unlock", if (available.faceUnlock) null else "Not set up on this device", onClick = null, modifier = Modifier.toggleable(configured.faceUnlock, locked && available.faceUnlock, Role.Switch) { vm.setSetting("face_unlock", it.toString()) }, trailing = {
                Switch(configured.faceUnlock, null, enabled = locked && available.faceUnlock)
            })
            SettingsRow("Device passcode", if (available.passcode) null else "Not set up on this device", onClick = null, modifier = Modifier.toggleable(configured.passcode, locked && available.passcode, Role.Switch) { vm.setSetting("device_credential", it.toString()) }, trailing = {
                Switch(configured.passcode, null, enabled = locked && available.passcode)
            })
            // Opens the device's face enrolment or security screen through openDeviceSettings.
            OutlinedButton(SecurityLockOpenDeviceAction(DeviceUnlockMethods.hasFaceHardware(context), context, vm), content = manageDeviceAuthenticationButtonContent)
            vm.message?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
            chatPasswordLabel()
            OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), leadingIcon = searchIcon, placeholder = `ComposableSingletons$SettingsScreenKt`.searchContactsPlaceholder, singleLine = true)
            // Contacts are filtered by name or PIN against the trimmed search, in any case, with
            // no cap on the count.
            vm.contacts.filter { search.isBlank() || it.displayName.contains(search.trim(), true) || it.pin.contains(search.trim(), true) }.forEach { contact ->
                val hidden = vm.preferences.isChatHidden(contact.userId).also { vm.revision }
                // Hidden state is read per contact, tied to revision like the unlock flags. A
                // hidden chat shows that in place of its PIN.
                SettingsRow(contact.displayName.ifBlank { contact.pin }, if (hidden) "Hidden with a chat password" else contact.pin, onClick = { chat = contact })
            }
        }
    }
    // The sheet unhides when the chat is already hidden. Dismissing it and finishing it both close
    // it by clearing chat.
    chat?.let { contact ->
        HideChatSheet(
            peerIds = setOf(contact.userId),
            displayName = contact.displayName.ifBlank { contact.pin },
            peerPin = contact.pin,
            unhide = vm.preferences.isChatHidden(contact.userId),
            onDismiss = { chat = null },
            onSuccess = { chat = null },
        )
    }
}

@Composable
private fun RestoreHiddenChatSettings(vm: SettingsViewModel, onBack: () -> Unit) {
    // sent turns true only in requestHiddenRecoveryCode's callback. It turns false again when
    // restoreHiddenByEmail calls back.
    var sent by remember { mutableStateOf(false) }
    // The typed code is cleared whenever the recovery session's expiresAt changes.
    var code by remember(vm.hiddenRecoverySession.expiresAt) { mutableStateOf("") }
    SettingsPage("Restore hidden chat", onBack) {
        SettingsScroll {
            Text("Forgot a hidden chat's password? Verify your account email to show your hidden chats again.", style = messageTextStyle(13))
            // Resend asks for a code with an empty callback, since sent is already true.
            if (!sent) SettingsPill("Send code", { vm.requestHiddenRecoveryCode { sent = true } }, enabled = !vm.busy, red = true)
            else OtpVerificationContent(vm.hiddenRecoverySession, vm.busy, code, { code = it }, { vm.requestHiddenRecoveryCode {} }, { vm.restoreHiddenByEmail(code) { sent = false } })
            vm.message?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
        }
    }
}

/** One boolean app setting as a row with a switch. */
@Composable
internal fun SettingSwitch(vm: SettingsViewModel, key: String, title: String, subtitle: String? = null, glyph: SettingsGlyph? = null) {
    // Settings are strings. Only the exact value "true" counts as on; any other value reads as
    // off.
    val on = vm.setting(key) == "true"
    // The row tap writes the opposite of the current value, and the switch writes its new value.
    // Both store "true" or "false".
    SettingsRow(title, subtitle, glyph = glyph, onClick = { vm.setSetting(key, (!on).toString()) }, trailing = {
        Switch(on, { vm.setSetting(key, it.toString()) })
    })
}

/** One app setting with a few values, each a labelled radio button. */
@Composable
internal fun SettingChoice(vm: SettingsViewModel, key: String, title: String, options: List<Pair<String, String>>, glyph: SettingsGlyph? = null) {
    val value = vm.setting(key)
    // The subtitle is the label of the option whose wire value matches the stored one. A stored
    // value that matches none shows no subtitle.
    SettingsRow(title, options.firstOrNull { it.first == value }?.second, glyph = glyph, onClick = null)
    Row(Modifier.fillMaxWidth().padding(start = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        options.forEach { (wire, label) ->
            Row(Modifier.clickable { vm.setSetting(key, wire) }, verticalAlignment = Alignment.CenterVertically) {
                // Both the radio and its row write the option's wire value. The radio is shrunk to
                // 32 dp so several fit on one line.
                RadioButton(value == wire, { vm.setSetting(key, wire) }, Modifier.size(32.dp))
                Text(label, style = messageTextStyle(11))
                // A 4 dp gap after each label keeps the options apart.
                Box(Modifier.width(4.dp))
            }
        }
    }
}
