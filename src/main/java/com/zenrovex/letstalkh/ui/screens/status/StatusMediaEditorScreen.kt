/*
 * Lets a user review and adjust up to 50 picked photos and videos, then turns each one into a file
 * that can be sent or saved. One StatusMediaEdit per item sits in a snapshot list. The selected
 * index chooses which edit the preview, toolbar, sheets and dialogs read and write, and
 * screen-level MutableState flags open and close each panel. For a selected video, a
 * DisposableEffect builds an ExoPlayer that the PlayerView binds to; the player is released when
 * the selection or its uri changes. The preview's measured size is copied into the selected edit,
 * and prepareItem reads that size when it renders photos to JPEG or trims and exports videos with
 * an overlay image, while saveMediaToGallery copies a finished file into the shared MediaStore
 * collections.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.zenrovex.letstalkh.data.status.statusMediaType
import android.view.LayoutInflater
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.unit.Density
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.status.StatusMediaItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import com.zenrovex.letstalkh.ui.components.LocalMediaPreview
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.SliderDefaults
import kotlin.math.max
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.exifinterface.media.ExifInterface
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage

// Small state readers, writers and event helpers that the editor's composables call
// to read and update a media edit's fields and its panel toggles.
private const val MaxSlots = 50

private fun MutableIntState.intValueOf(): Int = value
private fun MutableState<IntSize>.setSizeState(size: IntSize) { value = size }
private fun MutableState<IntSize>.sizeOf(): IntSize = value
/**
 * Copies the measured preview size into the edit. prepareItem later reads edit.previewSize as the
 * width and height that the overlay offsets were laid out in, so an edit that has never been on
 * screen keeps whatever size it already held.
 */
private fun StatusMediaEdit.updatePreviewSize(state: MutableState<IntSize>) { previewSize = state.sizeOf() }
private fun StatusMediaEdit.uriOf(): Uri = uri
private fun StatusMediaEdit.setUri(value: Uri) { uri = value }
private fun StatusMediaEdit.captionOf(): String = caption
private fun StatusMediaEdit.setCaption(value: String) { caption = value }
private fun MutableState<Boolean>.isSelectedState(): Boolean = value
private fun MutableState<Boolean>.setSelectedState(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isEditingState(): Boolean = value
private fun MutableState<Boolean>.setEditingState(value: Boolean) { this.value = value }
private fun StatusMediaEdit.filterOf(): MediaFilter = filter
private fun StatusMediaEdit.setFilter(value: MediaFilter) { filter = value }
private fun MutableState<Boolean>.isFilterPanelOpen(): Boolean = value
private fun MutableState<Boolean>.setFilterPanelOpen(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isStickerPanelOpen(): Boolean = value
private fun MutableState<Boolean>.setStickerPanelOpen(value: Boolean) { this.value = value }
private fun StatusMediaEdit.doodleOf(): Uri? = doodle
private fun StatusMediaEdit.setDoodle(value: Uri?) { doodle = value }
private fun MutableState<Boolean>.isDoodleMode(): Boolean = value
private fun MutableState<Boolean>.setDoodleMode(value: Boolean) { this.value = value }
private fun MutableState<String>.textOf(): String = value
private fun MutableState<Color>.colorOf(): Color = value
private fun MutableState<Color>.setColor(value: Color) { this.value = value }
private fun MutableFloatState.floatValueOf(): Float = value
private fun MutableState<Boolean>.isTextMode(): Boolean = value
private fun MutableState<Boolean>.setTextMode(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isVolumeOpen(): Boolean = value
private fun MutableState<Boolean>.setVolumeOpen(value: Boolean) { this.value = value }
private fun StatusMediaEdit.isMuted(): Boolean = muted
private fun StatusMediaEdit.setMuted(value: Boolean) { muted = value }
private fun StatusMediaEdit.trimStartOf(): Long = trimStart
private fun StatusMediaEdit.setTrimStart(value: Long) { trimStart = value }
private fun MutableState<Boolean>.isTrimPanelOpen(): Boolean = value
private fun MutableState<Boolean>.setTrimPanelOpen(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isMusicPanelOpen(): Boolean = value
private fun MutableState<Boolean>.setMusicPanelOpen(value: Boolean) { this.value = value }
private fun StatusMediaEdit.musicOf(): Uri? = music
private fun StatusMediaEdit.setMusic(value: Uri?) { music = value }
private fun setVideoUri(edit: StatusMediaEdit, value: Uri?) { edit.music = value }
private fun applyPickedMedia(edit: StatusMediaEdit, uri: Uri?) = edit.setDoodle(uri)
private fun storePlayer(state: MutableState<ExoPlayer?>, player: ExoPlayer?) { state.value = player }
private fun setShowTrimDialog(state: MutableState<Boolean>, value: Boolean) = state.setTrimPanelOpen(value)
private fun setShowCropDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setCropDialogVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowDurationSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowFilterSheet(state: MutableState<Boolean>, value: Boolean) = state.setFilterPanelOpen(value)
private fun setShowSpeedSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowQualitySheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSheetVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun dismissSheet(state: MutableState<Boolean>) { state.value = false }
private fun dismissDoodle(state: MutableState<Boolean>) = state.setDoodleMode(false)
private fun setTextDialogVisible(state: MutableState<Boolean>, value: Boolean) = state.setTextMode(value)
private fun isHdEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setHdEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isExporting(state: MutableState<Boolean>): Boolean = state.value
private fun isInputLocked(state: MutableState<Boolean>): Boolean = state.value
private fun isEmojiPanelVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setEmojiPanelVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * A cancelled picker delivers null. The null is ignored, so an earlier music choice stays in place
 * instead of being cleared.
 */
private fun StatusMediaEdit.onMusicPicked(uri: Uri?) {
    uri?.let { setMusic(it) }
}
/**
 * Only an OK result whose first recognised string is not blank changes the caption. Any other
 * result code, a missing extra or an empty list leaves the caption as it was.
 */
private fun StatusMediaEdit.onSpeechResult(result: ActivityResult) {
    if (result.resultCode == Activity.RESULT_OK) {
        val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // The spoken text is appended with one space. For example, caption "Hello" and speech
        // "world" give "Hello world", while a blank caption such as "  " is replaced by "world"
        // alone.
        if (!text.isNullOrBlank()) setCaption(if (captionOf().isBlank()) text else "${captionOf()} $text")
    }
}
/**
 * Takes a persistable read grant for every picked URI first, then appends only the new ones, in
 * picked order, up to the slot limit.
 */
private fun SnapshotStateList<StatusMediaEdit>.onUrisPicked(context: Context, uris: List<Uri>) {
    uris.forEach { uri ->
        runCatching {
            // Wrapped in runCatching so that a URI whose provider refuses a persistable grant only
            // loses the grant; it is still offered to the filter below, and the other URIs are
            // still processed.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    // A URI counts as already present when it equals an item's source or its current uri; after a
    // crop those two differ, and both are checked. Worked example: with 48 items and 5 new
    // distinct URIs, take(2) keeps the first two; with 50 items the count coerces to 0 and nothing
    // is added.
    val accepted = uris
        .distinct()
        .filter { uri -> none { it.source == uri || it.uri == uri } }
        .take((MaxSlots - size).coerceAtLeast(0))
        .map { uri -> StatusMediaEdit(uri, statusMediaType(context, uri)) }
    // Adding to the snapshot list recomposes the thumbnail row and the add tile. The add tile
    // disappears once the size reaches MaxSlots.
    addAll(accepted)
}
/**
 * Closes the sticker panel if it is open and otherwise closes the volume panel. Neither branch
 * opens anything, and only one panel is closed per call.
 */
private fun onToggleStickerOrVolume(showSticker: MutableState<Boolean>, showVolume: MutableState<Boolean>) {
    if (showSticker.isStickerPanelOpen()) showSticker.setStickerPanelOpen(false)
    else showVolume.setVolumeOpen(false)
}

/**
 * Edits photos and videos before they are posted as statuses or added to a chat: each item can be
 * cropped (photos) or trimmed (videos), filtered, drawn on, given texts and stickers, and a video
 * can be muted or given music. Send prepares every item (see [uploadStatusMedia]) and hands them to
 * [onSend] with the caption and the HD choice. [forChat] keeps videos at full length and burns
 * their overlays in, as chat attachments need; statuses keep 30 seconds and send the overlay apart.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusMediaEditorScreen(
    uri: Uri,
    type: String,
    onDismiss: () -> Unit,
    showStatusCaption: Boolean = true,
    initialCaption: String = "",
    showCamera: Boolean = false,
    initialUris: List<Uri> = emptyList(),
    forChat: Boolean = true,
    onSend: (String, Boolean, List<StatusMediaItem>) -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The list starts with the passed uri, which carries the initial caption, followed by the
    // other initial URIs with copies of that uri removed. The extras are capped at MaxSlots - 1,
    // so 60 initial URIs give 1 + 49 items. remember has no keys, so later parameter changes do
    // not rebuild the list.
    val editItems = remember {
        mutableStateListOf(StatusMediaEdit(uri, type, initialCaption)).apply {
            addAll(initialUris.filter { it != uri }.take(MaxSlots - 1).map { StatusMediaEdit(it, statusMediaType(context, it)) })
        }
    }
    val selectedIndex = remember { mutableIntStateOf(0) }
    // coerceIn keeps the stored index inside the list, so a stale index picks the last item.
    // Nothing here removes items, so the list always holds at least the first one and lastIndex is
    // never below 0.
    val edit = editItems[selectedIndex.intValueOf().coerceIn(0, editItems.lastIndex)]
    val isBusy = remember { mutableStateOf(false) }
    val isHd = remember { mutableStateOf(false) }
    val showFilterSheet = remember { mutableStateOf(false) }
    val showStickerSheet = remember { mutableStateOf(false) }
    val showTextDialog = remember { mutableStateOf(false) }
    val doodleMode = remember { mutableStateOf(false) }
    val showCropDialog = remember { mutableStateOf(false) }
    val showTrimDialog = remember { mutableStateOf(false) }
    val showEmojiPanel = remember { mutableStateOf(false) }
    val textInput = remember { mutableStateOf("") }
    val textSizeSp = remember { mutableFloatStateOf(24f) }
    val textColor = remember { mutableStateOf(Color.White) }
    val previewSize = remember { mutableStateOf(IntSize.Zero) }
    val player = remember { mutableStateOf<ExoPlayer?>(null) }
    // Keyed on edit, so a fresh derived state is made when another item is selected. The filter
    // sheet reads it to decide which swatch gets the highlighted ring.
    val selectedFilter = remember(edit) { derivedStateOf { edit.filterOf() } }
    // Keyed on edit, so the duration falls back to 0 whenever the selection changes until the
    // LaunchedEffect below fills it in. A value of 0 hides the trim badge.
    var videoDurationMs by remember(edit) { mutableLongStateOf(0L) }

    BackHandler(onBack = onDismiss)

    // The picker itself already limits a single pick to MaxSlots items. onUrisPicked still trims
    // the result to the slots that are actually free.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(MaxSlots)) { uris ->
        editItems.onUrisPicked(context, uris)
    }
    val musicPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked ->
        edit.onMusicPicked(picked)
    }
    val voiceInput = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        edit.onSpeechResult(result)
    }

    // Keyed on both the edit and its uri, so switching items or replacing the uri disposes the old
    // player and builds a new one. The same edit is passed both as the media source and as the
    // holder of the mute flag.
    DisposableEffect(edit, edit.uri) {
        playerEffect(edit.type, context, edit, edit, player, this)
    }
    LaunchedEffect(edit, edit.uri) {
        if (edit.type == "VIDEO") {
            // Metadata is read on the IO dispatcher so the main thread does not block on the file.
            // Missing metadata or a missing duration becomes 0, which keeps the badge hidden and
            // makes the trim sliders use their minimum ranges.
            videoDurationMs = withContext(Dispatchers.IO) { InstantVideoTrimmer.extractMetadata(context, edit.uri)?.durationMs } ?: 0L
        }
    }
    // Runs again whenever the measured preview size or the selected item changes. This keeps the
    // item on screen holding the size its overlays are being placed in.
    LaunchedEffect(edit, previewSize.value) { edit.updatePreviewSize(previewSize) }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The picture with its edits, drawn as they will be rendered.
        Box(
            Modifier
                .fillMaxSize()
                .onSizeChanged { onSizeChanged(previewSize, it) },
            contentAlignment = Alignment.Center
        ) {
            // A video is shown through a PlayerView inside an AndroidView. The filter is shown as
            // a full-size box in the filter's videoTint colour drawn over the video, and
            // prepareItem passes that same tint into the exported overlay.
            if (edit.type == "VIDEO") {
                AndroidView(
                    factory = { ctx -> createPlayerView(player, ctx) },
                    update = { view -> bindPreviewPlayer(player, view) },
                    modifier = Modifier.fillMaxSize()
                )
                Box(Modifier.fillMaxSize().background(edit.filterOf().videoTint()))
            } else {
                // For photos the filter is applied while drawing as a colour matrix. A filter with
                // a null matrix draws the image unchanged.
                AsyncImage(
                    model = edit.uriOf(),
                    contentDescription = "Status media",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    colorFilter = edit.filterOf().matrix?.let { ColorFilter.colorMatrix(it) }
                )
            }
            // The doodle is a separate image drawn over the media with the same Fit scaling.
            // Overlays are drawn after it, so texts and stickers appear above the drawing.
            edit.doodleOf()?.let { doodle ->
                AsyncImage(model = doodle, contentDescription = "Doodle", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // key(item.id) ties each overlay's remembered position, scale and rotation to its own
            // item. Adding an overlay therefore does not shift that state between items.
            edit.texts.forEach { item -> key(item.id) { TextOverlayView(item) } }
            edit.stickers.forEach { item -> key(item.id) { StickerOverlayView(item) } }
        }

        // Top bar: back, then the tools.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back stays disabled while the busy flag is set, so the screen cannot be left from
            // this button in the middle of a send or export.
            IconButton(onClick = onDismiss, enabled = !isInputLocked(isBusy), content = ComposableSingletonsStatusMediaEditorScreen.backIcon)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // GIFs get no crop or trim tool. For other types the one edit tool shows a trim
                // icon and opens the trim sheet for VIDEO, and shows a crop icon and opens the
                // crop overlay for photos.
                if (edit.type != "GIF") {
                    EditorToolButton({ EditToolIcon(edit.type) }) { onEditToolClick(edit.type, showTrimDialog, showCropDialog) }
                }
                EditorToolButton(ComposableSingletonsStatusMediaEditorScreen.stickersAndGifsIcon, showStickerSheet.isStickerPanelOpen()) { showStickerSheet.setStickerPanelOpen(true) }
                EditorToolButton(ComposableSingletonsStatusMediaEditorScreen.addTextIcon, showTextDialog.isTextMode()) { setTextDialogVisible(showTextDialog, true) }
                EditorToolButton(ComposableSingletonsStatusMediaEditorScreen.doodleIcon, doodleMode.isDoodleMode()) { doodleMode.setDoodleMode(true) }
                if (edit.type == "VIDEO") {
                    // The music and mute tools appear only for videos. Each is ringed while
                    // active: music while a track is set, and mute while the edit is muted.
                    EditorToolButton(ComposableSingletonsStatusMediaEditorScreen.musicIcon, edit.musicOf() != null) { pickAudio(musicPicker) }
                    EditorToolButton({ MuteIcon(edit) }, edit.isMuted()) { toggleMute(context, edit, player) }
                }
                // The filter tool is ringed whenever the edit's filter differs from
                // MediaFilter.NORMAL.
                EditorToolButton(ComposableSingletonsStatusMediaEditorScreen.filtersIcon, edit.filterOf() != MediaFilter.NORMAL) { openFilterSheet(showFilterSheet) }
                EditorToolButton(ComposableSingletonsStatusMediaEditorScreen.saveIcon) {
                    // The busy flag is passed both as its current value and as the state itself.
                    // One sp is converted to pixels here with the current density and handed on as
                    // the frame scale.
                    startExport(isBusy.value, scope, isBusy, edit, context, forChat, with(density) { 1.sp.toPx() }, density, isHd)
                }
                // The label turns green while HD is on. Each tap flips the flag and shows a toast
                // naming the new quality.
                EditorToolButton({ HdLabel(isHd) }, isHdEnabled(isHd)) { toggleHd(context, isHd) }
            }
        }

        if (edit.type == "GIF") {
            Surface(
                Modifier.align(Alignment.TopStart).statusBarsPadding().padding(start = 16.dp, top = 64.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.Black.copy(alpha = 0.6f),
                content = ComposableSingletonsStatusMediaEditorScreen.gifBadgeText
            )
        }
        // The badge appears only once the duration is known. The end shown is the trim end clamped
        // to the clip length and, for statuses, to 30 s after the trim start. Example: duration 90
        // 000, start 10 000, end 80 000 shows 40 000 for a status and 80 000 for chat, which
        // matches prepareItem's vidEnd.
        if (edit.type == "VIDEO" && videoDurationMs > 0L) {
            Box(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp).background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(12.dp))) {
                TrimRangeBadge(videoDurationMs, minOf(edit.trimEnd, if (forChat) videoDurationMs else minOf(videoDurationMs, edit.trimStartOf() + 30_000L)), edit)
            }
        }

        // Bottom: the items, the caption and send.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f))
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Thumbnails choose among several items; the add tile brings more from the gallery.
            if (editItems.size > 1 || !showCamera) {
                // The row shows when there are several items, or when the camera flag is off so
                // that the add tile can be shown.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Thumbnails appear only when there is more than one item to choose between.
                    // Passing false as canRemove keeps them clickable for selection.
                    if (editItems.size > 1) mediaThumbnailItems(editItems, false, selectedIndex, isBusy)
                    // The add tile is hidden when the camera flag is set or when all MaxSlots are
                    // in use. It is disabled while busy.
                    if (!showCamera && editItems.size < MaxSlots) {
                        item(key = "add_media") {
                            Box(
                                Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.15f))
                                    .clickable(enabled = !isInputLocked(isBusy)) { launchMediaPicker(mediaPicker) },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.Add, contentDescription = "Add media", tint = Color.White)
                            }
                        }
                    }
                }
            }
            // Tapping an emoji in this row appends it to the selected item's caption.
            if (showEmojiPanel.value) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { emojiItems(edit) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Without a caption field, a weighted Spacer takes the free width so the send
                // button stays at the right edge.
                if (showStatusCaption) {
                    Row(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(24.dp))
                            .background(AppColors.surface)
                            .padding(start = 4.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = { toggleEmojiPanel(showEmojiPanel) }, content = ComposableSingletonsStatusMediaEditorScreen.addEmojiIcon)
                        BasicTextField(
                            value = edit.captionOf(),
                            onValueChange = { onCaptionChanged(edit, it) },
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 12.dp)
                                .semantics { contentDescription = "Caption" },
                            textStyle = TextStyle(color = AppColors.text, fontSize = 14.sp),
                            cursorBrush = SolidColor(AppColors.text),
                            maxLines = 4,
                            decorationBox = { field -> CaptionDecorationBox(edit, field) }
                        )
                        IconButton(onClick = { startVoiceInput(voiceInput, context) }) {
                            Icon(painterResource(R.drawable.microphone), contentDescription = "Speak caption", modifier = Modifier.size(20.dp), tint = AppColors.muted)
                        }
                    }
                } else {
                    Spacer(Modifier.weight(1f))
                }
                Box(
                    Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(LetsTalkhPrimary)
                        .clickable(enabled = !isInputLocked(isBusy)) {
                            // The upload runs in the screen's remembered coroutine scope. That
                            // scope is cancelled when the editor leaves composition, which also
                            // cancels an upload still in progress.
                            scope.launch {
                                uploadStatusMedia(editItems, onSend, context, isBusy, forChat, with(density) { 1.sp.toPx() }, density, isHd)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(painterResource(R.drawable.sendbutton), contentDescription = "Send", modifier = Modifier.size(22.dp), tint = Color.White)
                }
            }
        }

        // The doodle canvas animates in and out with doodle mode. Its Done callback stores the
        // drawn image as the edit's doodle and turns doodle mode off.
        AnimatedVisibility(visible = doodleMode.isDoodleMode(), content = doodleContent(edit, doodleMode))

        // The crop overlay works on the current uri. Applying a crop replaces that uri and closes
        // the overlay, and dismissing it only closes it.
        if (showCropDialog.value) {
            DynamicCropStudioOverlay(
                imageUri = edit.uriOf(),
                onApply = { cropped -> onCropResult(context, edit, showCropDialog, cropped) },
                onDismiss = { hideCropDialog(showCropDialog) }
            )
        }

        // While busy, a dimmed layer with an empty tap detector covers the whole editor. It
        // consumes taps so they do not reach the controls beneath it.
        if (isInputLocked(isBusy)) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }

    // Sheets and dialogs are placed outside the main Box, so they are shown above everything in
    // it.
    if (showFilterSheet.isFilterPanelOpen()) {
        ModalBottomSheet(onDismissRequest = { dismissFilterSheet(showFilterSheet) }, containerColor = Color(0xFF1E1E1E)) {
            FilterSheetContent(edit, showFilterSheet, selectedFilter)
        }
    }
    if (showStickerSheet.isStickerPanelOpen()) {
        val stickers = listOf("🔥", "❤️", "😂", "✨", "🍕", "🍔", "☕", "🎉", "💯", "🚀", "🌸", "⭐", "😍", "👏", "👑", "🥑")
        ModalBottomSheet(onDismissRequest = { dismissStickerSheet(showStickerSheet) }, containerColor = Color(0xFF1E1E1E)) {
            Column(Modifier.padding(16.dp)) {
                Text("Add Sticker / Emoji / GIF", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.height(14.dp))
                // StatusMediaEditorItem is built from the options, the selected edit's sticker
                // list and the sheet flag. The LazyRow below calls it once per index.
                val item = StatusMediaEditorItem(stickers, edit.stickers, showStickerSheet)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    items(stickers.size) { index -> item.invoke(this, index) }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
    if (showTextDialog.isTextMode()) {
        AlertDialog(
            onDismissRequest = { setTextDialogVisible(showTextDialog, false) },
            confirmButton = { AddTextConfirmButton(edit.texts, textInput, textColor, textSizeSp, showTextDialog) },
            dismissButton = { AddTextDismissButton(showTextDialog) },
            title = ComposableSingletonsStatusMediaEditorScreen.addTextOverlayTitle,
            text = { AddTextDialogContent(textInput, textSizeSp, textColor) }
        )
    }
    if (showTrimDialog.isTrimPanelOpen()) {
        // The trim end is clamped to the known duration. While the duration is 0, Long.MAX_VALUE
        // disables the clamp, and if the result is still Long.MAX_VALUE the sheet gets the
        // duration (0) instead.
        val endMs = minOf(edit.trimEnd, videoDurationMs.takeIf { it > 0L } ?: Long.MAX_VALUE)
        ModalBottomSheet(onDismissRequest = { dismissSheet(showTrimDialog) }, containerColor = Color(0xFF1E1E1E)) {
            StatusMediaEditorSheetContent(
                trimState = showTrimDialog,
                videoDurationMs = videoDurationMs,
                startEdit = edit,
                endMs = if (endMs == Long.MAX_VALUE) videoDurationMs else endMs,
                showPartHint = forChat,
                onStartSliderChange = { value -> edit.setTrimStart(value.toLong().coerceAtMost(edit.trimEnd - 1000L)) },
                onEndSliderChange = { value -> edit.trimEnd = value.toLong().coerceAtLeast(edit.trimStartOf() + 1000L) },
                onSetStartClick = { currentPlayer(player)?.let { edit.setTrimStart(it.currentPosition.coerceAtMost(edit.trimEnd - 1000L)) } },
                onSetEndClick = { currentPlayer(player)?.let { edit.trimEnd = it.currentPosition.coerceAtLeast(edit.trimStartOf() + 1000L) } },
                onPlayFromStartClick = { currentPlayer(player)?.run { seekTo(edit.trimStartOf()); play() } }
            )
        }
    }
}

/** A text overlay on the preview; dragging, pinching and turning it moves it. */
@Composable
private fun TextOverlayView(item: TextOverlayItem) {
    // The local states are seeded from the item once per id. Later changes to the item's fields
    // made elsewhere do not reach the view until the id changes.
    val offsetX = remember(item.id) { mutableFloatStateOf(item.offsetX) }
    val offsetY = remember(item.id) { mutableFloatStateOf(item.offsetY) }
    val scale = remember(item.id) { mutableFloatStateOf(item.scale) }
    val rotation = remember(item.id) { mutableFloatStateOf(item.rotation) }
    Text(
        item.text,
        color = item.color,
        fontSize = item.fontSize.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .offset { overlayOffset(offsetX, offsetY) }
            .graphicsLayer { applyOverlayTransform(scale, rotation) }
            .pointerInput(item.id, StatusMediaTextGestureHandler(item, offsetX, offsetY, scale, rotation))
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/** A sticker on the preview; dragging, pinching and turning it moves it. */
@Composable
private fun StickerOverlayView(item: StickerOverlayItem) {
    // The gesture block below both updates these states, which drive drawing, and writes the same
    // values back into the item.
    val offsetX = remember(item.id) { mutableFloatStateOf(item.offsetX) }
    val offsetY = remember(item.id) { mutableFloatStateOf(item.offsetY) }
    val scale = remember(item.id) { mutableFloatStateOf(item.scale) }
    val rotation = remember(item.id) { mutableFloatStateOf(item.rotation) }
    Text(
        item.emojiOrRes,
        fontSize = 44.sp,
        modifier = Modifier
            .offset { overlayOffset(offsetX, offsetY) }
            .graphicsLayer { applyOverlayTransform(scale, rotation) }
            .pointerInput(item.id) {
                // On each event the pan is added to the offsets, and the scale is multiplied by
                // the pinch factor and clamped to 0.5..4, so 3.0 × 1.5 = 4.5 becomes 4.0. The
                // rotation in degrees is added, and all four values are then copied to the item so
                // that export sees the placement shown on screen.
                detectTransformGestures { _, pan, zoom, rot ->
                    offsetX.floatValue += pan.x
                    offsetY.floatValue += pan.y
                    scale.floatValue = (scale.floatValue * zoom).coerceIn(0.5f, 4f)
                    rotation.floatValue += rot
                    item.offsetX = offsetX.floatValue
                    item.offsetY = offsetY.floatValue
                    item.scale = scale.floatValue
                    item.rotation = rotation.floatValue
                }
            }
    )
}


/**
 * Turns one edit into a sendable item. A photo is flattened with all its edits into one JPEG. A
 * video is trimmed when needed, then exported with optional music and an optional burned-in
 * overlay. Otherwise the overlay is returned as a separate image URI; GIFs keep their original
 * file.
 */
internal suspend fun prepareItem(
    isLongForm: Boolean,
    context: Context,
    zoom: Float,
    density: Density,
    flag: MutableState<Boolean>,
    edit: StatusMediaEdit,
    useMetadataRatio: Boolean
): StatusMediaItem {
    // The preview size the overlays were laid out in. It is passed to both renderers as the screen
    // size.
    val width = edit.previewSize.width.toFloat()
    val height = edit.previewSize.height.toFloat()
    // A blank caption becomes "" for long-form and null otherwise. For example, caption "  " gives
    // "" when isLongForm is true and null when it is false.
    val cap = edit.caption.takeIf { it.isNotBlank() } ?: if (isLongForm) "" else null
    // Photos take the composited path with no extra rotation, and flag.value chooses the HD limits
    // and quality.
    if (edit.type == "IMAGE") {
        val uri = renderCompositedStatusBitmap(
            context,
            edit.uri,
            edit.doodle,
            edit.texts.toList(),
            edit.stickers.toList(),
            edit.filter,
            0f,
            flag.value,
            width,
            height,
            zoom,
            density.density
        )
        return StatusMediaItem(uri.toString(), "IMAGE", caption = cap)
    }
    // Metadata is read only for VIDEO, on the IO dispatcher. For a GIF meta stays null, so the
    // 5000 ms fallback below applies.
    val meta: VideoMetadata? = if (edit.type == "VIDEO") {
        withContext(Dispatchers.IO) { InstantVideoTrimmer.extractMetadata(context, edit.uri) }
    } else null
    // Without metadata the clip is treated as 5 seconds long; short-form shares are capped at 30 seconds.
    val durationMs = meta?.durationMs ?: 5000L
    // Worked example: duration 45 000, start 5 000, trimEnd beyond the clip. Short-form gives
    // minOf(trimEnd, minOf(45 000, 35 000)) = 35 000, while long-form gives 45 000.
    val vidEnd = minOf(edit.trimEnd, minOf(durationMs, if (isLongForm) Long.MAX_VALUE else edit.trimStart + 30000L))
    // A trim pass runs only for VIDEO, and only when the output would differ from the source: a
    // start offset, an earlier end, or the mute flag. An untouched, unmuted clip goes on with its
    // original uri.
    val needsGopTrim = edit.type == "VIDEO" && (edit.trimStart > 0 || vidEnd < durationMs || edit.muted)
    val gopTrimUri: Uri = if (needsGopTrim) {
        InstantVideoTrimmer.trimVideoInstantGop(context, edit.uri, edit.trimStart, vidEnd, edit.muted).toUri()
    } else edit.uri
    // The duration is given in whole seconds, at least 3, and non-video items get 8. Example: 5
    // 000..6 500 ms gives 1, which is raised to 3.
    val vidDuration = if (edit.type == "VIDEO") ((vidEnd - edit.trimStart) / 1000L).toInt().coerceAtLeast(3) else 8
    // When set, the overlay is burned into the exported video instead of being sent separately.
    val burnOverlay = useMetadataRatio && edit.type == "VIDEO"
    // The clip's display aspect ratio: width/height when the rotation is a multiple of 180, and
    // height/width otherwise. A 1920×1080 clip with rotation 90 gives 1080/1920 = 0.5625. It is
    // kept only when the overlay is burned in, and is null otherwise.
    val gifRatio = meta?.let { val rot = it.rotation % 180 == 0; if (rot) it.width.toFloat() / it.height else it.height.toFloat() / it.width }
        ?.takeIf { burnOverlay }
    // The overlay is always rendered, even when it is not burned in. For videos it also carries
    // the filter's tint colour, and other types get a transparent fill.
    val ovPng = renderCompositedOverlayBitmap(
        context,
        edit.doodle,
        edit.texts.toList(),
        edit.stickers.toList(),
        width,
        height,
        gifRatio,
        if (edit.type == "VIDEO") edit.filter.videoTint() else Color.Transparent,
        zoom,
        density.density
    )
    val musicOverlay = edit.music
    // Only VIDEO is exported: it starts from the trimmed or original clip, gets the overlay only
    // when it is burned in, and gets the picked music. A GIF passes through with its original uri.
    val finalUri = if (edit.type == "VIDEO") {
        InstantVideoTrimmer.exportVideoEdits(
            context,
            gopTrimUri,
            if (burnOverlay) ovPng else null,
            musicOverlay
        )
    } else {
        gopTrimUri
    }
    // The overlay URI travels separately only when it was not burned into the video. Fields are
    // passed by position: uri, type, overlay, duration, caption.
    return StatusMediaItem(
        finalUri.toString(),
        edit.type,
        (if (burnOverlay) null else ovPng)?.toString(),
        vidDuration,
        cap
    )
}

internal fun currentPlayer(state: MutableState<ExoPlayer?>): ExoPlayer? = state.value

/**
 * Builds a looping, auto-playing player only for VIDEO. The dispose handler is returned for every
 * type, so leaving any item releases whatever player the state holds.
 */
@OptIn(UnstableApi::class)
internal fun playerEffect(type: String, context: Context, edit: StatusMediaEdit, mutedEdit: StatusMediaEdit, state: MutableState<ExoPlayer?>, scope: DisposableEffectScope): DisposableEffectResult {
    if (type == "VIDEO") {
        val edUri = edit.uriOf().toString()
        // A value starting with "/" is treated as a file path and turned into a file URI. Any
        // other value is used unchanged.
        val media = if (edUri.startsWith("/")) File(edUri).toUri() else edit.uriOf()
        val p = ExoPlayer.Builder(context).build()
        val item = MediaItem.Builder().setUri(media).setMimeType(MimeTypes.VIDEO_MP4).build()
        p.setMediaItem(item); p.repeatMode = Player.REPEAT_MODE_ALL
        // The starting volume follows the edit's mute flag, so a clip that was muted before the
        // player was rebuilt stays silent. storePlayer then lets the PlayerView bind to it.
        p.volume = if (mutedEdit.isMuted()) 0f else 1f; p.playWhenReady = true; p.prepare(); storePlayer(state, p)
    }
    // The player held in the state at dispose time is released and the state is cleared. The
    // view's update pass then binds null until a new player is stored.
    return scope.onDispose {
        currentPlayer(state)?.release()
        storePlayer(state, null)
    }
}

internal fun onSizeChanged(state: MutableState<IntSize>, size: IntSize) {
    state.setSizeState(size)
}

@OptIn(UnstableApi::class)
internal fun createPlayerView(state: MutableState<ExoPlayer?>, ctx: Context): PlayerView = (LayoutInflater.from(ctx).inflate(R.layout.status_video_player, null) as PlayerView)
    .apply { player = currentPlayer(state); setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING) }


// Status media editor helpers: the video preview binding, the drag and transform helpers for the
// video and overlay, the toolbar icons, the mute and HD toggles, and the export launch.

// Attaches the current player to the preview view only when it changed.
internal fun bindPreviewPlayer(playerState: MutableState<ExoPlayer?>, view: PlayerView) {
    if (view.player != currentPlayer(playerState)) {
        view.player = currentPlayer(playerState)
    }
}

internal fun videoOffsetX(state: MutableFloatState): Float = state.floatValue

internal fun videoOffsetY(state: MutableFloatState): Float = state.floatValue

internal fun videoScale(state: MutableFloatState): Float = state.floatValue

internal fun videoRotation(state: MutableFloatState): Float = state.floatValue

/**
 * Offsets are rounded to whole pixels with roundToInt, so 12.6 becomes 13 and -2.5 becomes -2.
 */
internal fun Density.videoOffset(offsetXState: MutableFloatState, offsetYState: MutableFloatState): IntOffset =
    IntOffset(videoOffsetX(offsetXState).roundToInt(), videoOffsetY(offsetYState).roundToInt())

/**
 * The same factor scales both axes, so content keeps its aspect ratio while zoomed, and rotationZ
 * turns it in degrees.
 */
internal fun GraphicsLayerScope.applyVideoTransform(scaleState: MutableFloatState, rotationState: MutableFloatState) {
    scaleX = videoScale(scaleState)
    scaleY = videoScale(scaleState)
    rotationZ = videoRotation(rotationState)
}

private fun overlayOffsetX(state: MutableFloatState): Float = state.floatValue

private fun overlayOffsetY(state: MutableFloatState): Float = state.floatValue

private fun overlayScale(state: MutableFloatState): Float = state.floatValue

private fun overlayRotation(state: MutableFloatState): Float = state.floatValue

/**
 * Same rounding as for the video offset. The unrounded floats stay in the states and on the item,
 * so export does not inherit the rounding.
 */
internal fun Density.overlayOffset(offsetXState: MutableFloatState, offsetYState: MutableFloatState): IntOffset =
    IntOffset(overlayOffsetX(offsetXState).roundToInt(), overlayOffsetY(offsetYState).roundToInt())

internal fun GraphicsLayerScope.applyOverlayTransform(scaleState: MutableFloatState, rotationState: MutableFloatState) {
    scaleX = overlayScale(scaleState)
    scaleY = overlayScale(scaleState)
    rotationZ = overlayRotation(rotationState)
}

internal fun clearVideoUri(edit: StatusMediaEdit) {
    setVideoUri(edit, null)
}

internal fun openTrimDialog(trimDialogState: MutableState<Boolean>) {
    setShowTrimDialog(trimDialogState, true)
}

// Shows the trimmed range; the icon is highlighted once the clip is longer than 30 s or trimmed.
@Composable
internal fun TrimRangeBadge(durationMs: Long, trimEndMs: Long, edit: StatusMediaEdit) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.ContentCut,
            contentDescription = "Trim Video",
            modifier = Modifier.size(14.dp),
            tint = if (durationMs <= 30000L && edit.trimStartOf() <= 0L) Color.White else LetsTalkhPrimary
        )
        // The length is floored to whole seconds: 10 000..40 500 ms shows "(30s)".
        Text(
            text = formatDurationMs(edit.trimStartOf()) + " - " + formatDurationMs(trimEndMs) +
                " (" + (trimEndMs - edit.trimStartOf()) / 1000L + "s)",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
internal fun EditToolIcon(mediaType: String) {
    Icon(
        imageVector = if (mediaType == "VIDEO") Icons.Default.ContentCut else Icons.Default.Crop,
        contentDescription = if (mediaType == "VIDEO") "Trim Video" else "Crop",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

internal fun onEditToolClick(
    mediaType: String,
    trimDialogState: MutableState<Boolean>,
    cropDialogState: MutableState<Boolean>
) {
    if (mediaType == "VIDEO") {
        setShowTrimDialog(trimDialogState, true)
    } else {
        setShowCropDialog(cropDialogState, true)
    }
}

@Composable
internal fun MuteIcon(edit: StatusMediaEdit) {
    Icon(
        imageVector = if (edit.isMuted()) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = if (edit.isMuted()) "Unmute Video" else "Mute Video",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

/**
 * Flips the flag and applies it to the live player at once. prepareItem reads the same flag when
 * deciding whether a trim pass is needed.
 */
internal fun toggleMute(context: Context, edit: StatusMediaEdit, playerState: MutableState<ExoPlayer?>) {
    edit.setMuted(!edit.isMuted())
    currentPlayer(playerState)?.volume = if (edit.isMuted()) 0f else 1f
    Toast.makeText(context, if (edit.isMuted()) "Video muted" else "Video unmuted", Toast.LENGTH_SHORT).show()
}

internal fun openDurationSheet(state: MutableState<Boolean>) {
    setShowDurationSheet(state, true)
}

internal fun openFilterSheet(state: MutableState<Boolean>) {
    setShowFilterSheet(state, true)
}

internal fun openSpeedSheet(state: MutableState<Boolean>) {
    setShowSpeedSheet(state, true)
}

/**
 * The MIME filter limits GetContent to audio documents.
 */
internal fun pickAudio(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    launcher.launch("audio/*")
}

@Composable
internal fun HdLabel(hdState: MutableState<Boolean>) {
    Text(
        text = "HD",
        color = if (isHdEnabled(hdState)) Color(0xFF4CAF50) else Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

internal fun toggleHd(context: Context, hdState: MutableState<Boolean>) {
    setHdEnabled(hdState, !isHdEnabled(hdState))
    // The toast reads the flag after it was flipped, so it names the quality that is now active.
    Toast.makeText(context, if (isHdEnabled(hdState)) "HD quality enabled" else "Standard quality", Toast.LENGTH_SHORT).show()
}

internal fun openQualitySheet(state: MutableState<Boolean>) {
    setShowQualitySheet(state, true)
}

// Starts the export unless one is already running or the editor is busy.
internal fun startExport(
    isBusy: Boolean,
    scope: CoroutineScope,
    exportingState: MutableState<Boolean>,
    edit: StatusMediaEdit,
    context: Context,
    isVideo: Boolean,
    frameScale: Float,
    density: Density,
    resultState: MutableState<Boolean>
) {
    // Both the passed value and the state are checked, and either being true skips the export. The
    // coroutine uses the screen scope, so leaving the editor cancels a running save.
    if (!isExporting(exportingState) && !isBusy) {
        scope.launch {
            saveStatusMediaToGallery(edit, context, exportingState, isVideo, frameScale, density, resultState)
        }
    }
}


// Top-level functions of the status media editor screen.
// They cover the thumbnail row, the caption field, the voice, emoji and send actions and the doodle panel.
// Members used here and declared elsewhere in this file:
// fun selectedMediaIndex(state: MutableIntState): Int
// fun setSelectedMediaIndex(state: MutableIntState, i: Int)
// fun captionOf(edit: StatusMediaEdit): String
// fun setCaption(edit: StatusMediaEdit, s: String)
// fun isInputLocked(state: MutableState<Boolean>): Boolean
// fun isEmojiPanelVisible(state: MutableState<Boolean>): Boolean
// fun setEmojiPanelVisible(state: MutableState<Boolean>, z: Boolean)
// fun onMediaPicked(edit: StatusMediaEdit, state: MutableState<*>, uri: Uri)
// fun dismissDoodle(state: MutableState<*>)

private fun LazyListScope.mediaThumbnailItems(
    editItems: SnapshotStateList<StatusMediaEdit>,
    canRemove: Boolean,
    selectedIndexState: MutableIntState,
    isBusy: MutableState<Boolean>
) {
    // Keys are the source URIs. onCropResult changes uri but not source, so a cropped item keeps
    // its slot. Lazy keys must be unique, and onUrisPicked's duplicate filter ensures that for
    // added items.
    items(editItems.size, key = { i -> editItems[i].source.toString() }) { index ->
        val edit = editItems[index]
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    2.dp,
                    if (index == selectedIndexState.intValueOf()) LetsTalkhPrimary else Color.White.copy(alpha = 0.6f),
                    RoundedCornerShape(8.dp)
                )
                .clickable(enabled = !canRemove && !isInputLocked(isBusy), onClickLabel = "Select item ${index + 1}") {
                    setIntState(selectedIndexState, index)
                },
            contentAlignment = Alignment.TopStart
        ) {
            LocalMediaPreview(
                uri = edit.uri,
                mime = when (edit.type) {
                    "VIDEO" -> "video/mp4"
                    else -> "image/*"
                },
                name = "Item ${index + 1}",
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

private fun launchMediaPicker(
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>
) {
    // Ordered selection returns URIs in the order they were tapped. onUrisPicked keeps that order
    // when it cuts the list at the slot limit.
    imagePicker.launch(
        PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            .setOrderedSelection(true)
            .build()
    )
}

private fun onCaptionChanged(edit: StatusMediaEdit, text: String) {
    edit.setCaption(text)
}

// Shows a placeholder over the caption field while the caption is empty.
@Composable
private fun CaptionDecorationBox(edit: StatusMediaEdit, innerTextField: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.CenterStart) {
        // The placeholder shows only for a truly empty caption, so a single space hides it. The
        // field is drawn after it in the same Box, on top.
        if (edit.captionOf().isEmpty()) {
            Text(
                "Say something before you send?",
                color = AppColors.muted,
                fontSize = 13.sp
            )
        }
        innerTextField()
    }
}

private fun toggleEmojiPanel(state: MutableState<Boolean>) {
    setEmojiPanelVisible(state, !isEmojiPanelVisible(state))
}

private fun startVoiceInput(
    voiceInputLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    // The free-form model suits dictated sentences rather than short commands. The prompt is shown
    // by the recogniser while it listens.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your caption...")
    // Launching throws when no activity can handle speech recognition. Any exception is turned
    // into a toast, and the caption is left alone.
    try {
        voiceInputLauncher.launch(intent)
    } catch (e: Exception) {
        Toast.makeText(context, "Voice recognition not available on device", Toast.LENGTH_SHORT).show()
    }
}

private fun sendEditedMedia(
    scope: CoroutineScope,
    editItems: SnapshotStateList<StatusMediaEdit>,
    onSend: (List<StatusMediaEdit>, Boolean, Float) -> Unit,
    context: Context,
    isSending: MutableState<Boolean>,
    keepAudio: Boolean,
    previewWidth: Float,
    density: Density,
    isFinished: MutableState<Boolean>
) {
    // The sending flag is set before onSend and cleared in finally, so it resets even when onSend
    // throws or the coroutine is cancelled. The finished flag is set only after a normal return.
    // The preview width is converted from dp to px: 360 at density 2.75 gives 990.
    scope.launch {
        isSending.value = true
        try {
            onSend(editItems.toList(), keepAudio, with(density) { previewWidth.dp.toPx() })
            isFinished.value = true
        } finally {
            isSending.value = false
        }
    }
}

private fun LazyListScope.emojiItems(edit: StatusMediaEdit) {
    val emojis = listOf(
        "\ud83d\ude00", "\ud83d\ude02", "\u2764\ufe0f", "\ud83d\ude0d",
        "\ud83d\udc4d", "\ud83d\udc4f", "\ud83c\udf89", "\ud83d\udd25", "\u2728", "\ud83d\ude4f",
        "\ud83d\ude0a", "\ud83d\ude22"
    )
    // Each emoji is appended straight to the caption with no separator, so tapping two in a row
    // joins them.
    items(emojis) { emoji ->
        Text(
            text = emoji,
            modifier = Modifier.clickable { edit.setCaption(edit.captionOf() + emoji) }
        )
    }
}

private fun doodleContent(
    edit: StatusMediaEdit,
    doodleState: MutableState<Boolean>
): (@Composable AnimatedVisibilityScope.() -> Unit) = {
    DoodleCanvasOverlay(
        onDone = { doodledUri -> onMediaPicked(edit, doodleState, doodledUri) },
        onDismiss = remember { { dismissDoodle(doodleState) } }
    )
}


// Applies the picked media and closes the picker.
private fun onMediaPicked(edit: StatusMediaEdit, showMediaPicker: MutableState<Boolean>, uri: Uri?) {
    applyPickedMedia(edit, uri)
    showMediaPicker.value = false
}

private fun dismissMediaPicker(showMediaPicker: MutableState<Boolean>) {
    showMediaPicker.value = false
}

private fun dismissFilterSheet(showFilterSheet: MutableState<Boolean>) {
    showFilterSheet.value = false
}

private fun dismissStickerSheet(showStickerSheet: MutableState<Boolean>) {
    showStickerSheet.value = false
}

private fun dismissEmojiSheet(showEmojiSheet: MutableState<Boolean>) {
    showEmojiSheet.value = false
}

@Composable
private fun FilterSheetContent(
    edit: StatusMediaEdit,
    showFilterSheet: MutableState<Boolean>,
    selectedFilter: State<MediaFilter>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Select Filter Effect", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(MediaFilter.values()) { filter ->
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clickable { edit.filter = filter; showFilterSheet.value = false }
                ) {
                    Box(
                        modifier = Modifier.size(56.dp).clip(CircleShape).background(filter.color).border(1.dp, if (selectedFilter.value == filter) Color(0xFF4FFFB0) else Color.Gray, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The NONE entry shows a letter on its swatch because its colour alone
                        // would not mark it.
                        if (filter == MediaFilter.NONE) {
                            Text("A", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(filter.label, color = Color.White, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ColumnScope.StickerSheetContent(
    stickers: SnapshotStateList<String>,
    showStickerSheet: MutableState<Boolean>
) {
    val options = listOf("🔥", "❤️", "😂", "✨", "🍕", "🍔", "☕", "🎉", "💯", "🚀", "🌸", "⭐", "😍", "👏", "👑", "🥑")
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Add Sticker / Emoji / GIF", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Spacer(Modifier.height(14.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            items(options) { sticker ->
                Text(
                    text = sticker,
                    fontSize = 34.sp,
                    modifier = Modifier.clickable {
                        // Adds the chosen string to the passed list and closes the sheet. Nothing
                        // here creates an overlay item.
                        stickers.add(sticker)
                        showStickerSheet.value = false
                    }
                )
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}


// Body of the add-text dialog: text field, size slider and colour row.
@Composable
private fun AddTextDialogContent(
    textInput: MutableState<String>,
    textSizeSp: MutableFloatState,
    textColor: MutableState<Color>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        OutlinedTextField(
            value = textInput.value,
            onValueChange = { setStringState(textInput, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your text") },
            singleLine = true
        )

        Spacer(Modifier.height(12.dp))
        // toInt truncates, so a slider value of 23.8 is shown as 23sp while 23.8 is what gets
        // stored.
        Text("Text Size: ${textSizeSp.value.toInt()}sp", fontSize = 12.sp)
        // Sizes are limited to 16..48 sp. The value is kept at screen level, so the last size
        // chosen carries over to the next text.
        Slider(value = textSizeSp.value, onValueChange = { setFloatState(textSizeSp, it)}, valueRange = 16f..48f)

        Spacer(Modifier.height(8.dp))

        Text("Color Picker:", fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),  verticalAlignment = Alignment.Top) {
            // Selection is found by Color equality. Unselected circles get a 0 dp border, so only
            // the chosen colour shows a black ring.
            listOf(Color.White, Color.Yellow, Color.Cyan, Color.Red, Color.Green, Color.Magenta).forEach { color ->
                val selected = textColor.colorOf() == color
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(
                            width = if (selected) 2.dp else 0.dp,
                            color = Color.Black,
                            shape = CircleShape
                        )
                        .clickable { textColor.setColor(color) }
                )
            }
        }

    }

}

// Adds the typed text as an overlay (if not blank) and closes the dialog.
@Composable
private fun AddTextConfirmButton(
    overlays: SnapshotStateList<TextOverlayItem>,
    textInput: MutableState<String>,
    textColor: MutableState<Color>,
    textSizeSp: MutableFloatState,
    showTextDialog: MutableState<Boolean>
) {
    // Blank text adds nothing, but the dialog still closes. The input is cleared only after a
    // successful add, so cancelling keeps the typed text for the next opening. Colour and size are
    // left as they are for the next overlay.
    TextButton(
        onClick = {
            if (textInput.value.isNotBlank()) {
                overlays.add(
                    TextOverlayItem(
                        text = textInput.value,
                        color = textColor.colorOf(),
                        fontSize = textSizeSp.floatValueOf()
                    )
                )
                textInput.value = ""
            }
            setTextDialogVisible(showTextDialog, false)
        }
    ) { Text("Add Text") }
}

@Composable
private fun AddTextDismissButton(showTextDialog: MutableState<Boolean>) {
    TextButton(onClick = { setTextDialogVisible(showTextDialog, false) }) { Text("Cancel") }
}

private fun onCropResult(context: Context, edit: StatusMediaEdit, cropDialogVisible: MutableState<Boolean>, newCroppedUri: Uri) {
    // Only uri is replaced; source keeps the original pick, so duplicate checks and the thumbnail
    // key still match it.
    edit.setUri(newCroppedUri)

    setCropDialogVisible(cropDialogVisible, false)
    Toast.makeText(context,"Crop applied",Toast.LENGTH_SHORT).show()
}

private fun hideEditDialog(sheetVisible: MutableState<Boolean>) {
    setSheetVisible(sheetVisible, false)
}

private fun hideCropDialog(cropDialogVisible: MutableState<Boolean>) {
    setCropDialogVisible(cropDialogVisible, false)
}


// Bottom sheet content for trimming a status video: the header, the start and
// end time readouts, the trim sliders and the action buttons.
@Composable
private fun ColumnScope.StatusMediaEditorSheetContent(
    trimState: MutableState<Boolean>,
    videoDurationMs: Long,
    startEdit: StatusMediaEdit,
    endMs: Long,
    showPartHint: Boolean,
    onStartSliderChange: (Float) -> Unit,
    onEndSliderChange: (Float) -> Unit,
    onSetStartClick: () -> Unit,
    onSetEndClick: () -> Unit,
    onPlayFromStartClick: () -> Unit
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ContentCut, null, modifier = Modifier.size(22.dp), tint = AppColors.accent)
                Text("Instant GOP Video Trim", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            IconButton(onClick = { dismissSheet(trimState) }) { Text("") }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = if (showPartHint) "Choose the part of the video to attach." else "Status videos can be up to 30 seconds.",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 12.sp
        )
        Spacer(Modifier.height(18.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text("Start Time", color = AppColors.muted, fontSize = 11.sp)
                Text(formatDurationMs(startEdit.trimStartOf()), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Selected Length", color = AppColors.muted, fontSize = 11.sp)
                // The selected length is floored to whole seconds, so 2 000..9 999 ms shows 7s.
                Text("${(endMs - startEdit.trimStartOf()).div(1000)}s", color = Color(0xFF4CAF50), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("End Time", color = AppColors.muted, fontSize = 11.sp)
                Text(formatDurationMs(endMs), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("Trim Start Offset", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        // The start range is 0..max(1000, duration - 1000): a 30 000 ms clip gives 0..29 000, and
        // an unknown duration of 0 gives 0..1000.
        Slider(
            value = startEdit.trimStartOf().toFloat(),
            onValueChange = onStartSliderChange,
            valueRange = 0f..max(1000f, (videoDurationMs - 1000L).toFloat()),
            colors = SliderDefaults.colors(thumbColor = LetsTalkhPrimary, activeTrackColor = LetsTalkhPrimary, inactiveTrackColor = AppColors.muted)
        )
        Text("Trim End Offset", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        // The end range is 1000..max(1000, duration): a 30 000 ms clip gives 1000..30 000.
        Slider(
            value = endMs.toFloat(),
            onValueChange = onEndSliderChange,
            valueRange = 1000f..max(1000f, videoDurationMs.toFloat()),
            colors = SliderDefaults.colors(thumbColor = Color(0xFF4CAF50), activeTrackColor = Color(0xFF4CAF50), inactiveTrackColor = AppColors.muted)
        )
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onPlayFromStartClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface.copy(alpha = 0.12f))
            ) { Text("Play") }
            Button(
                onClick = onSetStartClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface.copy(alpha = 0.12f))
            ) { Text("Set Start") }
            Button(
                onClick = onSetEndClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface.copy(alpha = 0.12f))
            ) { Text("Set End") }
        }
        Spacer(Modifier.height(18.dp))
        // Done only hides the sheet. The slider and button callbacks have already written the trim
        // values into the edit.
        Button(
            onClick = { trimState.value = false },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary)
        ) {
            Text("Done")
        }
        Spacer(Modifier.height(16.dp))
    }
}


// Renders a status photo with its doodle, text and sticker edits into a JPEG file.
suspend fun renderCompositedStatusBitmap(
    context: Context,
    baseImageUri: Uri,
    doodleUri: Uri?,
    textOverlays: List<TextOverlayItem>,
    stickerOverlays: List<StickerOverlayItem>,
    filter: MediaFilter,
    rotationAngle: Float,
    isHd: Boolean,
    screenWidthPx: Float,
    screenHeightPx: Float,
    pixelsPerSp: Float = context.resources.displayMetrics.scaledDensity,
    pixelsPerDp: Float = context.resources.displayMetrics.density
): Uri = withContext(Dispatchers.IO) {
    // Any failure while rendering is reported as one user-facing error, keeping the cause.
    try {
        // Reads the EXIF orientation from its own stream. Only the three plain rotations map to an
        // angle; a missing tag, mirrored orientations or an unreadable stream give 0.
        val orientationRotation = context.contentResolver.openInputStream(baseImageUri)?.use { input ->
            val exif = ExifInterface(input)
            when (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        // A bounds-only decode reads the dimensions without loading pixels. Each decode opens a
        // new stream because a decode consumes the stream it reads.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(baseImageUri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }

        val decodeLimit = if (isHd) 2048 else 1280
        var decodeSampleSize = 1
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        // The sample size doubles while the largest side is over twice the limit. Example: an 8000
        // px side with the 1280 limit (threshold 2560) goes 1 → 2 → 4, since 2000 ≤ 2560. With the
        // HD limit 2048 (threshold 4096) it stops at 2.
        while (largestSide / decodeSampleSize > decodeLimit * 2) decodeSampleSize *= 2

        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = decodeSampleSize }
        // A stream that cannot be opened or decoded raises this error. The catch below wraps it,
        // keeping it as the cause.
        val decoded = context.contentResolver.openInputStream(baseImageUri)?.use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: throw IllegalStateException("Could not read this photo. Choose another image.")

        // createBitmap can return the same instance when no change is needed, so the source is
        // recycled only when a new bitmap was made. A 90 or 270 degree turn swaps width and
        // height.
        val orientedBitmap = if (orientationRotation != 0f) {
            Matrix().apply { postRotate(orientationRotation) }.let { matrix ->
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
                    if (it != decoded) decoded.recycle()
                }
            }
        } else {
            decoded
        }

        val maxOutputDimension = if (isHd) 1920 else 1280
        val outputScale = if (orientedBitmap.width <= maxOutputDimension && orientedBitmap.height <= maxOutputDimension) {
            1f
        } else {
            // The longest side is scaled down to the cap. A 2000×1500 image without HD gives 0.64
            // → 1280×960, and a 4000×3000 image with HD gives 0.48 → 1920×1440.
            maxOutputDimension.toFloat() / maxOf(orientedBitmap.width, orientedBitmap.height).toFloat()
        }
        // coerceAtLeast(1) keeps very thin images from rounding to a zero-size bitmap: 5000×1
        // without HD gives 1280×0.256, which becomes 1280×1.
        val outputWidth = (orientedBitmap.width * outputScale).toInt().coerceAtLeast(1)
        val outputHeight = (orientedBitmap.height * outputScale).toInt().coerceAtLeast(1)
        val outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outputBitmap)
        val basePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The filter is set only on the paint used for the base photo. Overlays drawn afterwards
        // keep their own colours.
        filter.matrix?.let { basePaint.colorFilter = ColorMatrixColorFilter(it.values) }

        // The rotation turns the canvas about the output centre just for the base draw.
        // prepareItem passes 0f, so from there this branch is skipped.
        if (rotationAngle != 0f) {
            canvas.save()
            canvas.rotate(rotationAngle, outputWidth / 2f, outputHeight / 2f)
        }
        // The whole source rectangle is stretched into the output size, which applies outputScale
        // with bitmap filtering.
        canvas.drawBitmap(orientedBitmap, Rect(0, 0, orientedBitmap.width, orientedBitmap.height), RectF(0f, 0f, outputWidth.toFloat(), outputHeight.toFloat()), basePaint)
        if (rotationAngle != 0f) canvas.restore()
        orientedBitmap.recycle()

        // The edits are drawn after the base photo, onto the same canvas, and receive the preview
        // size and unit sizes with them.
        drawMediaEdits(
            context = context,
            canvas = canvas,
            doodleUri = doodleUri,
            texts = textOverlays,
            stickers = stickerOverlays,
            previewWidth = screenWidthPx,
            previewHeight = screenHeightPx,
            pixelsPerSp = pixelsPerSp,
            pixelsPerDp = pixelsPerDp
        )

        val statusEditsDir = File(context.cacheDir, "status_edits").apply { mkdirs() }
        // The timestamp plus a random UUID gives each render its own file in the cache, so two
        // renders in the same millisecond do not overwrite each other.
        val outputFile = File(statusEditsDir, "composited_status_${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg")
        FileOutputStream(outputFile).use { output ->
            check(outputBitmap.compress(Bitmap.CompressFormat.JPEG, if (isHd) 95 else 85, output))
        }
        outputBitmap.recycle()
        Uri.fromFile(outputFile)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown unchanged so that it is not wrapped into the photo error below.
        throw cancellation
    } catch (e: Exception) {
        throw IllegalArgumentException("Could not prepare this photo. Try another image.", e)
    }
}


@Composable
private fun EditorToolButton(icon: @Composable () -> Unit, activeBorder: Boolean = false, onClick: () -> Unit) {
    // An active button gets a 2 dp green ring, and an inactive one a 0 dp transparent border, so
    // the button size does not change.
    Box(Modifier.size(38.dp).clip(CircleShape).background(Color.Black.copy(.55f)).border(if (activeBorder) 2.dp else 0.dp, if (activeBorder) Color(0xFF4CAF50) else Color.Transparent, CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) { icon() }
}

internal suspend fun saveMediaToGallery(context: Context, uri: Uri, type: String): Unit = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // Videos go to the video collection. GIFs and photos both go to the images collection.
    val collection = if (type == "VIDEO") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val (ext, mime) = when (type) { "VIDEO" -> "mp4" to "video/mp4"; "GIF" -> "gif" to "image/gif"; else -> "jpg" to "image/jpeg" }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "LetsTalkh_${System.currentTimeMillis()}.$ext")
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // From Android Q onward the file goes into a subfolder of Movies or Pictures and is marked
        // pending, which keeps it hidden from other apps until the write finishes. Earlier
        // versions skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, (if (type == "VIDEO") Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/LetsTalkh")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    // A null insert result means no entry was created, so there is nothing to clean up and the
    // error is thrown directly.
    val output = resolver.insert(collection, values) ?: error("Could not create a gallery file.")
    try {
        // Missing streams fail the checkNotNull calls, and a copy of 0 bytes also counts as
        // failure, so an empty source never leaves an empty gallery file.
        checkNotNull(resolver.openInputStream(uri)).use { input -> checkNotNull(resolver.openOutputStream(output)).use { check(input.copyTo(it) > 0L) } }
        // Clearing the pending flag makes the finished file visible in the gallery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) resolver.update(output, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    } catch (e: Exception) {
        // Remove the half-written gallery entry before passing the failure on.
        runCatching { resolver.delete(output, null, null) }
        throw e
    }
}

private fun setIntState(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun readBitmapState(state: State<Bitmap>): Bitmap {
    return state.value
}

private fun setStringState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFloatState(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

internal fun setPlayerState(state: MutableState<ExoPlayer?>, player: ExoPlayer) {
    state.value = player
}

internal fun setFloatState100(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

internal fun setFloatState103(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

internal fun setFloatState106(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

internal fun setFloatState109(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setFloatState118(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setFloatState121(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setFloatState124(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setFloatState127(state: MutableFloatState, f: Float) {
    state.floatValue = f
}
