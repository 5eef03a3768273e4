/*
 * Builds reusable composable lambdas for a photo picker's option labels and icons, a Skip button,
 * and a permission dialog's title and buttons, each stored once as a property of a nested object.
 * A caller passes these same instances into slot parameters instead of writing new lambdas inline.
 * The values typed as RowScope receivers fit slots that lay out their content in a row, while the
 * others are plain no-argument composables. The lambdas hold no state. Theme colors and string
 * resources are read each time a lambda runs, so they follow the current theme and configuration.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Holds shared composable lambda instances used by DisplayPictureScreen.
 */
object ComposableSingletons {
    /**
     * Holds lambda instances for DisplayPictureScreen composable.
     */
    object DisplayPictureScreenKt {
        /**
         * Security icon for the replay permissions action, tinted with a
         * half-transparent onSurfaceVariant color.
         */
        val replayPermissionsIcon = @Composable {
            // The tint comes from the active color scheme with its alpha set to 0.5f, so the icon
            // appears at half opacity over whatever onSurfaceVariant currently is.
            Icon(
                imageVector = Icons.Default.Security,
                contentDescription = "Replay Permissions",
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
        }

        /**
         * Text composable for the Upload from Gallery option.
         */
        val uploadGalleryOptText = @Composable {
            // stringResource looks up the label during composition, so the text follows the
            // current locale rather than being fixed when the object is created.
            Text(stringResource(R.string.upload_gallery_opt))
        }
        
        /**
         * Icon composable for the Photo Library option.
         * Displays a photo library icon with accent color.
         */
        val photoLibraryIcon = @Composable {
            // A null contentDescription makes the icon decorative for accessibility services, so
            // the spoken label has to come from the text shown next to it.
            Icon(
                imageVector = Icons.Default.PhotoLibrary,
                contentDescription = null,
                tint = AppColors.accent
            )
        }
        
        /**
         * Text composable for the Take Photo option.
         */
        val takePhotoOptText = @Composable {
            // The label is looked up through resources in the same way as the gallery option.
            Text(stringResource(R.string.take_photo_opt))
        }
        
        /**
         * Icon composable for the Camera option.
         * Displays a camera icon with accent color.
         */
        val cameraIcon = @Composable {
            // The accent tint matches the photo library icon, so the two pick-a-photo options look
            // the same.
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = null,
                tint = AppColors.accent
            )
        }
        
        /**
         * Text composable for the Remove Photo option, shown in error color.
         */
        val removePhotoOptText = @Composable {
            // The error color marks this option as destructive and matches the tint of deleteIcon.
            Text(stringResource(R.string.remove_photo_opt), color = MaterialTheme.colorScheme.error)
        }
        
        /**
         * Icon composable for the Delete option.
         * Displays a delete icon in error color.
         */
        val deleteIcon = @Composable {
            // The error tint pairs this icon with the Remove Photo label.
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error
            )
        }
        
        /**
         * Content of the Skip outlined button.
         */
        val skipButtonText: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.skip_btn), color = AppColors.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        
        /**
         * "Permission Required" title text.
         */
        val permissionRequiredText = @Composable {
            // This title is a literal string, not a resource lookup, so it shows the same text in
            // every locale.
            Text("Permission Required", fontWeight = FontWeight.Bold)
        }
        
        /**
         * Content of the Grant Permission text button.
         */
        val grantPermissionText: @Composable RowScope.() -> Unit = {
            Text("Grant Permission", color = AppColors.accent, fontWeight = FontWeight.Bold)
        }
        
        /**
         * Content of the Cancel text button.
         */
        val cancelText: @Composable RowScope.() -> Unit = {
            Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
