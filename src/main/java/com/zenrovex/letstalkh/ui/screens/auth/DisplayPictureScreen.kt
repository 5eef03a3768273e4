package com.zenrovex.letstalkh.ui.screens.auth

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.ProfilePhoto
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * Step after registration: a profile photo is picked from the gallery and published, or skipped.
 * [onNext] follows a published photo and [onSkip] an explicit skip; both are only called once
 * [DisplayPictureViewModel.publishThenContinue] has finished.
 */
@Composable
fun DisplayPictureScreen(
    onNext: () -> Unit,
    onSkip: () -> Unit,
    viewModel: DisplayPictureViewModel = hiltViewModel()
) {
    val pieces = ComposableSingletons.DisplayPictureScreenKt
    // Read here rather than inside the button: the Compose compiler would move a button content
    // that captures nothing into ComposableSingletons$DisplayPictureScreenKt, the JVM name that
    // ComposableSingletons.DisplayPictureScreenKt already has.
    val continueText = stringResource(R.string.continue_btn)
    // The picked photo survives configuration changes; nothing is saved until Continue or Skip.
    var picked by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The system photo picker, or the document picker where there is none. A cancelled pick
    // returns null and keeps the current photo.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) picked = uri
    }
    val openGallery = {
        gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    OnboardingPage(topPadding = 12.dp) {
        Spacer(Modifier.height(44.dp))
        Text(
            text = stringResource(R.string.display_picture_title),
            style = messageTextStyle(size = 22, weight = FontWeight.Bold),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(28.dp))
        // Shows the bundled picture until a photo is picked; a tap opens the gallery too.
        ProfilePhoto(
            photo = picked?.toString(),
            description = "Profile Picture",
            modifier = Modifier
                .size(140.dp)
                .clip(CircleShape)
                .border(2.dp, LetsTalkhPrimary, CircleShape)
                .clickable(enabled = !viewModel.busy, onClick = openGallery)
        )

        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.photo_picker_title),
            style = messageTextStyle(size = 14, weight = FontWeight.SemiBold),
            color = AppColors.muted
        )
        Spacer(Modifier.height(8.dp))
        ListItem(
            headlineContent = pieces.uploadGalleryOptText,
            leadingContent = pieces.photoLibraryIcon,
            modifier = Modifier
                .widthIn(max = 336.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .clickable(enabled = !viewModel.busy, onClick = openGallery),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
        // Only a picked photo can be removed; the bundled picture shows again.
        if (picked != null) {
            ListItem(
                headlineContent = pieces.removePhotoOptText,
                leadingContent = pieces.deleteIcon,
                modifier = Modifier
                    .widthIn(max = 336.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(enabled = !viewModel.busy) { picked = null },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }

        Spacer(Modifier.height(24.dp))
        // A failed upload keeps the person here with the view model's message.
        viewModel.error?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
        }

        Button(
            onClick = { viewModel.publishThenContinue(picked, onNext) },
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(52.dp),
            enabled = picked != null && !viewModel.busy,
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary)
        ) {
            Text(
                text = continueText,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(Modifier.height(12.dp))
        // A null uri uploads nothing and clears any locally saved photo before moving on.
        OutlinedButton(
            onClick = { viewModel.publishThenContinue(null, onSkip) },
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(52.dp),
            enabled = !viewModel.busy,
            shape = RoundedCornerShape(26.dp),
            content = pieces.skipButtonText
        )

        Spacer(Modifier.height(20.dp))
        // Takes the leftover height, pushing the Zenrovex logo to the bottom.
        Spacer(Modifier.weight(1f))
        OnboardingZenrovexLogo()
        Spacer(Modifier.height(26.dp))
    }
}
