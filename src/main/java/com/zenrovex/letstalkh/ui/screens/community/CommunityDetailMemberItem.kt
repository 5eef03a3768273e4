/*
 * Draws one community member row in a lazy list, with moderation buttons chosen by comparing the
 * viewer's role with the member's. The shown name comes from a saved contact matched by user id or
 * PIN, and the viewer's own row reads You. Each moderation action passes onBack and two callbacks
 * to the view model. The callbacks write either a success text or the error into the shared
 * confirmation state, with a fallback when the error is null.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.data.network.CommunityMemberDto

class CommunityDetailMemberItem(
    private val items: List<CommunityMemberDto>,
    private val viewModel: CommunityViewModel,
    private val myMember: CommunityMemberDto?,
    private val onBack: () -> Unit,
    private val confirmation: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        val saveDialogShown = remember { mutableStateOf(false) }
        // The contact list is collected with lifecycle awareness, so the row recomposes when
        // contacts change. The first contact matching either the user id or the PIN is used.
        val currentContacts by viewModel.contacts.collectAsStateWithLifecycle()
        val linkedContact = currentContacts.firstOrNull { contact ->
            contact.userId == member.user_id || contact.pin == member.pin
        }
        // A saved contact's name wins over the PIN unless it is blank.
        val displayName = linkedContact?.displayName?.ifBlank { member.pin } ?: member.pin
        ListItem(
            headlineContent = {
                Column(horizontalAlignment = Alignment.Start) {
                    // A row whose user id equals myMember's shows You instead of the contact name
                    // or PIN.
                    Text(
                        if (member.user_id == myMember?.user_id) "You" else displayName,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            },
            supportingContent = {
                Text(
                    "${member.role} • ${member.online}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { saveDialogShown.value = true }) { Text("Save") }
                    // Promote requires the viewer to be exactly MOD and the member to be MEMBER,
                    // so an OWNER viewer never sees this button.
                    if (myMember?.role == "MOD" && member.role == "MEMBER") {
                        TextButton(onClick = {
                            viewModel.promote(member, onBack, {
                                confirmation.value = "Member promoted."
                            }, { error ->
                                confirmation.value = error ?: "Could not promote."
                            })
                        }) { Text("Promote") }
                    }
                    // Demote shows only when both the viewer and the member have the MOD role.
                    if (myMember?.role == "MOD" && member.role == "MOD") {
                        TextButton(onClick = {
                            viewModel.demote(member, onBack, {
                                confirmation.value = "Moderator demoted."
                            }, { error ->
                                confirmation.value = error ?: "Could not demote."
                            })
                        }) { Text("Demote") }
                    }
                    // Remove follows two rules: a MOD may remove a MEMBER, and an OWNER may remove
                    // anyone who is not an OWNER. The false flag passed to removeOrBan selects
                    // removal rather than a ban.
                    if ((myMember?.role == "MOD" && member.role == "MEMBER") ||
                        (myMember?.role == "OWNER" && member.role != "OWNER")
                    ) {
                        TextButton(onClick = {
                            viewModel.removeOrBan(member, false, onBack, {
                                confirmation.value = "Member removed."
                            }, { error ->
                                confirmation.value = error ?: "Could not remove."
                            })
                        }) { Text("Remove") }
                    }
                    // Ban is for OWNER viewers only and uses the same call with the flag set to
                    // true. For example, an OWNER looking at a MOD sees Save, Remove and Ban but
                    // neither Promote nor Demote.
                    if (myMember?.role == "OWNER" && member.role != "OWNER") {
                        TextButton(onClick = {
                            viewModel.removeOrBan(member, true, onBack, {
                                confirmation.value = "Member banned."
                            }, { error ->
                                confirmation.value = error ?: "Could not ban."
                            })
                        }) { Text("Ban") }
                    }
                }
            },
        )
    }
}
