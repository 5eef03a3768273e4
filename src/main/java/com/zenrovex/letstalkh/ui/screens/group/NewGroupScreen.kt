/*
 * Runs a two-step group creation flow in Jetpack Compose. The user first picks contacts, then
 * enters a name, an optional description and a photo, and submits. NewGroupScreen is the only
 * public entry. It collects every piece of state from NewGroupViewModel and passes plain values
 * and view-model method references down to the two private step composables, which keep no
 * business state of their own. The view model's currentStep alone decides which step is shown, so
 * moving between steps means calling view-model methods rather than navigating. A created group id
 * and errors come back as view-model state, and launched effects turn them into a callback and a
 * toast.
 */
package com.zenrovex.letstalkh.ui.screens.group

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary
import com.zenrovex.letstalkh.ui.components.LocalAppConfiguration
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimaryDark

/**
 * Root composable for the New Group screen.
 * Shows either SelectContactsStep (step 0) or AddDetailsStep (step 1)
 * based on the ViewModel's current step state.
 */
@Composable
fun NewGroupScreen(
    onBack: () -> Unit,
    onGroupCreated: (String) -> Unit,
    viewModel: NewGroupViewModel = hiltViewModel(),
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED. Any emitted change recomposes this function and then whichever
    // step is currently shown.
    val currentStep by viewModel.currentStep.collectAsStateWithLifecycle()
    val selectedContacts by viewModel.selectedContacts.collectAsStateWithLifecycle()
    val filteredContacts by viewModel.filteredContacts.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val groupName by viewModel.groupName.collectAsStateWithLifecycle()
    val groupDescription by viewModel.groupDescription.collectAsStateWithLifecycle()
    val isCreating by viewModel.isCreating.collectAsStateWithLifecycle()
    val createdGroupId by viewModel.createdGroupId.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val allContacts by viewModel.allContacts.collectAsStateWithLifecycle()
    val groupPhotoUri by viewModel.groupPhotoUri.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val appConfig = LocalAppConfiguration.current
    // A missing configuration, which is null from the composition local, counts as allowed. Only a
    // present configuration whose allows check returns false blocks creation. The result is
    // captured by the onCreateGroup lambda built below.
    val groupCreationAllowed = appConfig?.allows("group_creation") ?: true

    // Notify the caller when the group is created
    LaunchedEffect(createdGroupId) {
        // The effect is keyed on the id, so the callback fires once each time the id changes to a
        // new non-null value. A null id triggers nothing, and recomposing with the same id does
        // not call the callback again.
        createdGroupId?.let { onGroupCreated(it) }
    }

    // Show error as toast and clear it
    LaunchedEffect(error) {
        // The effect is keyed on the error value, so the message is shown as a long toast and then
        // cleared in the view model. Clearing matters: while the old value is still set, an
        // identical message arriving again would not change the key and would not relaunch the
        // effect.
        error?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    // Only step values 0 and 1 are handled, and any other value renders nothing. The back arrow
    // differs by step: step 0 leaves the screen through onBack, while step 1 calls
    // goBackToSelection on the view model.
    when (currentStep) {
        0 -> SelectContactsStep(
            selectedContacts = selectedContacts,
            filteredContacts = filteredContacts,
            allContacts = allContacts,
            searchQuery = searchQuery,
            maxMembers = viewModel.maxGroupMembers,
            onBack = onBack,
            onSearchQueryChange = viewModel::setSearchQuery,
            onToggleContact = viewModel::toggleContact,
            onRemoveContact = viewModel::removeContact,
            onProceed = viewModel::proceedToDetails,
        )
        1 -> AddDetailsStep(
            selectedContacts = selectedContacts,
            groupName = groupName,
            groupDescription = groupDescription,
            groupPhotoUri = groupPhotoUri,
            isCreating = isCreating,
            onBack = viewModel::goBackToSelection,
            onGroupNameChange = viewModel::setGroupName,
            onGroupDescriptionChange = viewModel::setGroupDescription,
            onGroupPhotoSelected = viewModel::setGroupPhotoUri,
            onCreateGroup = {
                if (groupCreationAllowed) {
                    // Creation starts only when the configuration permits it. Otherwise a toast
                    // from a string resource is shown and the view model is not called at all.
                    viewModel.createGroup()
                } else {
                    Toast.makeText(
                        context,
                        R.string.group_creation_unavailable_region,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            },
        )
    }
}

// ════════════════════════════════════════════════════════════════════════
// STEP 1: Select Contacts
// ════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectContactsStep(
    selectedContacts: Set<ContactEntity>,
    filteredContacts: List<ContactEntity>,
    allContacts: List<ContactEntity>,
    searchQuery: String,
    maxMembers: Int,
    onBack: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onToggleContact: (ContactEntity) -> Unit,
    onRemoveContact: (ContactEntity) -> Unit,
    onProceed: () -> Unit,
) {
    // The search field's visibility is local UI state that is lost when this step leaves
    // composition. Toggling it only shows or hides the field and does not reset searchQuery. A
    // hidden field can therefore still leave the list filtered and the favourites section hidden.
    var showSearch by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = "New Group",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The count is shown against maxMembers from the view model. With 3
                        // contacts picked and a limit of 50, it reads "3 of 50 selected". This
                        // text only displays the count; it does not enforce the limit.
                        Text(
                            text = "${selectedContacts.size} of $maxMembers selected",
                            color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { showSearch = !showSearch }) {
                        Icon(Icons.Default.Search, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = LetsTalkhPrimary,
                ),
            )
        },
        floatingActionButton = {
            if (selectedContacts.isNotEmpty()) {
                // The forward button exists only while at least one contact is selected, so
                // onProceed cannot be reached from this step with an empty selection.
                FloatingActionButton(
                    onClick = onProceed,
                    containerColor = LetsTalkhPrimary,
                    contentColor = Color.White,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = "Next",
                    )
                }
            }
        },
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(AppColors.surface),
        ) {
            // Search bar
            if (showSearch) {
                // The list is built from conditional LazyColumn items in a fixed order: optional
                // search field, optional chip row, optional favourite, then the header and contact
                // list. Every condition is evaluated again on each recomposition.
                item {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        singleLine = true,
                        placeholder = { Text("Search contacts") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // Clearing goes through the same callback as typing, so the view
                                // model receives an empty query just as if the user had deleted
                                // the text.
                                IconButton(onClick = { onSearchQueryChange("") }) {
                                    Icon(Icons.Default.Close, contentDescription = null)
                                }
                            }
                        },
                        shape = RoundedCornerShape(24.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = AppColors.accent,
                            unfocusedBorderColor = AppColors.border,
                        ),
                    )
                }
            }

            // Selected contacts chips
            if (selectedContacts.isNotEmpty()) {
                // The chips form a single item holding a nested horizontal LazyRow plus the
                // divider beneath it, so the whole strip scrolls vertically together with the
                // list.
                item {
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The set is turned into a list in its iteration order, and each chip is
                        // keyed by pin. Two selected entities sharing a pin would give duplicate
                        // keys, which LazyRow rejects at runtime. Each chip's close button calls
                        // onRemoveContact with its own entity.
                        items(selectedContacts.toList(), key = { it.pin }) { entity ->
                            NewGroupSelectedChip(
                                entity = entity,
                                onRemove = { onRemoveContact(entity) },
                            )
                        }
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = AppColors.border)
                }
            }

            // Favourites section (first contact of all contacts)
            val favourites = allContacts.take(1)
            // Only the first entry of the unfiltered allContacts becomes the favourite. The
            // section is shown only while the query is blank, so typing hides it even when that
            // contact matches. An empty allContacts gives an empty take(1), and then neither the
            // header nor the row appears.
            if (favourites.isNotEmpty() && searchQuery.isBlank()) {
                item {
                    Text(
                        text = "Recent",
                    )
                }
                // The "fav_" prefix keeps these keys distinct from the "ct_" keys below. The same
                // contact can appear both here and in the full list, and LazyColumn keys must be
                // unique across the whole list. Both rows read their selected state from the same
                // set.
                items(favourites, key = { "fav_${it.pin}" }) { contact ->
                    NewGroupContactItem(
                        entity = contact,
                        isSelected = selectedContacts.contains(contact),
                        isFavourite = true,
                        onClick = { onToggleContact(contact) },
                    )
                }
            }

            // All contacts section
            item {
                Text(
                    text = "All contacts",
                )
            }
            // The empty-state wording depends on the query. A blank query, including one of only
            // spaces, gives "No contacts yet"; anything else gives "No contacts found".
            if (filteredContacts.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (searchQuery.isBlank()) "No contacts yet" else "No contacts found",
                            color = AppColors.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            } else {
                // Each row's selected state comes from contains on the set, so it relies on
                // ContactEntity equality between the list item and the stored entity. Tapping a
                // row passes that contact to onToggleContact.
                items(filteredContacts, key = { "ct_${it.pin}" }) { contact ->
                    NewGroupContactItem(
                        entity = contact,
                        isSelected = selectedContacts.contains(contact),
                        isFavourite = false,
                        onClick = { onToggleContact(contact) },
                    )
                }
            }
        }
    }
}

// ════════════════════════════════════════════════════════════════════════
// STEP 2: Add Group Details
// ════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddDetailsStep(
    selectedContacts: Set<ContactEntity>,
    groupName: String,
    groupDescription: String,
    groupPhotoUri: Uri?,
    isCreating: Boolean,
    onBack: () -> Unit,
    onGroupNameChange: (String) -> Unit,
    onGroupDescriptionChange: (String) -> Unit,
    onGroupPhotoSelected: (Uri?) -> Unit,
    onCreateGroup: () -> Unit,
) {
    // Collects the group's name, description and photo and submits them through onCreateGroup.
    // Every value is owned by the caller, and each edit goes straight back through a callback, so
    // the fields show exactly what the caller supplies.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "New Group",
                            modifier = Modifier.padding(end = 12.dp),
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Member avatar previews
                        selectedContacts.take(4).forEach { contact ->
                            ContactAvatarPrimary(
                                profilePicUrl = contact.profilePicUrl,
                                displayName = contact.displayName,
                                initials = contact.initials,
                                size = 32.dp,
                            )
                            // This spacer follows every avatar, including the last one, so the
                            // overflow badge sits 4dp after the fourth avatar.
                            Spacer(Modifier.width(4.dp))
                        }
                        // At most four avatars are drawn, in the set's iteration order, and a
                        // circle shows how many remain. For example, seven selected members give
                        // four avatars and "+3". With four or fewer members, no badge appears.
                        if (selectedContacts.size > 4) {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(LetsTalkhPrimaryDark),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "+${selectedContacts.size - 4}",
                                    color = Color.White,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = LetsTalkhPrimary,
                ),
            )
        },
    ) { paddingValues ->
        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
        ) { uri -> if (uri != null) onGroupPhotoSelected(uri) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(AppColors.surface),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))
            // Group photo
            Box(
                modifier = Modifier
                    .size(128.dp)
                    .clickable { launcher.launch("image/*") },
                contentAlignment = Alignment.Center,
            ) {
                // The 120dp circle is centred inside a 128dp box. This lets the 36dp camera badge,
                // aligned to BottomEnd, overlap the circle's edge while staying inside the
                // clickable area.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(AppColors.soft)
                        .border(2.dp, AppColors.border, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // When a URI has been picked, Coil loads it asynchronously with a crossfade
                    // and crops it to fill the circle. Without one, a group icon placeholder is
                    // shown.
                    if (groupPhotoUri != null) {
                        // The context is read here only to build the image request.
                        val context = LocalContext.current
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(groupPhotoUri)
                                .crossfade(true)
                                .build(),
                            contentDescription = "Group Photo",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Group,
                            contentDescription = "Group Photo",
                            modifier = Modifier.size(48.dp),
                            tint = AppColors.muted,
                        )
                    }
                }
                // The badge is drawn after the photo circle, so it sits on top of it. It has no
                // click handler of its own, and taps on it open the picker through the outer box.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(LetsTalkhPrimary)
                        .border(2.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.camera),
                        contentDescription = "Change Photo",
                        modifier = Modifier.size(20.dp)
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            // Group name
            OutlinedTextField(
                value = groupName,
                onValueChange = onGroupNameChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                placeholder = { Text("Group name") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = AppColors.accent,
                    focusedBorderColor = AppColors.accent,
                    unfocusedBorderColor = AppColors.border,
                ),
            )

            // Unlike the single-line name field, the description below starts at least 100dp tall
            // and shows up to five lines.
            Spacer(Modifier.height(16.dp))

            // Group description
            OutlinedTextField(
                value = groupDescription,
                onValueChange = onGroupDescriptionChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .heightIn(min = 100.dp),
                placeholder = { Text("Description (optional)") },
                trailingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                maxLines = 5,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = AppColors.accent,
                    focusedBorderColor = AppColors.accent,
                    unfocusedBorderColor = AppColors.border,
                ),
            )

            // The weighted spacer takes all remaining height in the column, which pushes the
            // button to the bottom whatever the fields' heights.
            Spacer(Modifier.weight(1f))

            // Add Request button
            Button(
                onClick = onCreateGroup,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp)
                    .height(48.dp),
                enabled = !isCreating,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LetsTalkhPrimary,
                    disabledContainerColor = LetsTalkhPrimary.copy(alpha = 0.5f),
                ),
            ) {
                // While isCreating is true, the button is disabled, so repeated taps cannot call
                // onCreateGroup again. A small spinner with an 8dp gap sits before the label. Once
                // isCreating returns to false, both disappear and the button is enabled again.
                if (isCreating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = "Add Request",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                )
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

// ════════════════════════════════════════════════════════════════════════
// SUB-COMPONENTS
// ════════════════════════════════════════════════════════════════════════

@Composable
private fun NewGroupSelectedChip(
    entity: ContactEntity,
    onRemove: () -> Unit,
) {
    // Each chip shows a selected contact's avatar, a remove button and a first-name label. The
    // fixed 60dp width keeps chips uniform, and the label is limited to one line with an ellipsis.
    Column(
        modifier = Modifier.width(60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            ContactAvatarPrimary(
                profilePicUrl = entity.profilePicUrl,
                displayName = entity.displayName,
                initials = entity.initials,
                size = 48.dp,
            )
            // The remove button is an 18dp circle overlaid on the avatar's top-right corner. Only
            // this circle is clickable; the avatar itself is not.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(AppColors.muted)
                    .clickable { onRemove() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Remove",
                    modifier = Modifier.size(12.dp),
                    tint = Color.White,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // Only the text before the first space is shown, so "Ana Maria Lopez" gives "Ana". split
        // always returns at least one element, so first never throws. A name starting with a
        // space, however, yields an empty label.
        Text(
            text = entity.displayName.split(" ").first(),
            color = AppColors.text,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Renders one contact row in which the whole row is clickable and reports taps through onClick.
 * Selection and favourite status arrive as flags, so the same row serves both the favourite
 * section and the full list.
 */
@Composable
private fun NewGroupContactItem(
    entity: ContactEntity,
    isSelected: Boolean,
    isFavourite: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            ContactAvatarPrimary(
                profilePicUrl = entity.profilePicUrl,
                displayName = entity.displayName,
                initials = entity.initials,
                size = 48.dp,
            )
            if (isSelected) {
                // The overlay has the same 48dp size and circular clip as the avatar and is drawn
                // after it in the Box. It therefore covers the picture with a translucent tint and
                // a check mark.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(LetsTalkhPrimary.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Selected",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        Spacer(Modifier.width(14.dp))

        // The weighted column fills the space between the avatar and the optional star. Long names
        // are ellipsised rather than pushing the star off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = entity.displayName,
                color = AppColors.text,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.Medium,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            // The subtitle is fixed text, the same for every contact.
            Text(
                text = "LetsTalkh message only",
                color = AppColors.muted,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // The star appears only on rows from the favourites section. The copy of the same contact
        // in the full list is passed false and shows none.
        if (isFavourite) {
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = "Favourite",
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFFFD700),
            )
        }
    }
}
