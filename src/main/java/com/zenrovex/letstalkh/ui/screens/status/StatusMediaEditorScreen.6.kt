package com.zenrovex.letstalkh.ui.screens.status

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
            onValueChange = { setTextValue(textInput, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your text") },
            singleLine = true
        )

        Spacer(Modifier.height(12.dp))
        Text("Text Size: ${textSizeSp.value.toInt()}sp", fontSize = 12.sp)
        // Size is limited to 16..48 sp. The label truncates the value, so 23.7 shows as "23sp".
        Slider(value = textSizeSp.value, onValueChange = { setTextSize(textSizeSp, it)}, valueRange = 16f..48f)

        Spacer(Modifier.height(8.dp))

        Text("Color Picker:", fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),  verticalAlignment = Alignment.Top) {
            // A fixed palette. A current colour that is not in this list leaves no swatch ringed.
            listOf(Color.White, Color.Yellow, Color.Cyan, Color.Red, Color.Green, Color.Magenta).forEach { color ->
                val selected = selectedColor(textColor) == color
                // An unselected swatch gets a 0 dp border, so only the swatch equal to the current
                // colour shows a black ring.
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
                        .clickable { setSelectedColor(textColor, color) }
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
    // The dialog closes even when the text is blank. In that case nothing is added.
    TextButton(
        onClick = {
            if (textInput.value.isNotBlank()) {
                // The overlay copies the text, colour and size as they are at click time. Later
                // edits in the dialog do not change overlays already added.
                overlays.add(
                    TextOverlayItem(
                        text = textInput.value,
                        color = selectedColor(textColor),
                        sizeSp = textSize(textSizeSp)
                    )
                )
                // Cleared only after a successful add, so Cancel or a blank confirm keeps the
                // typed text for the next time the dialog opens. Size and colour are never reset.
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

/**
 * The cropped URI is applied before the dialog closes, and the toast is shown only after both
 * steps.
 */
private fun onCropResult(context: Context, edit: StatusMediaEdit, cropDialogVisible: MutableState<Boolean>, newCroppedUri: Uri) {
    applyCroppedUri(edit, newCroppedUri)

    setCropDialogVisible(cropDialogVisible, false)
    Toast.makeText(context,"Crop applied",Toast.LENGTH_SHORT).show()
}

private fun hideEditDialog(sheetVisible: MutableState<Boolean>) {
    setSheetVisible(sheetVisible, false)
}

private fun hideCropDialog(cropDialogVisible: MutableState<Boolean>) {
    setCropDialogVisible(cropDialogVisible, false)
}
