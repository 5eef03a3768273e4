package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable lambdas used by the group details editor dialog.
internal object ComposableSingletonsGroupDetailsEditorDialogKt {

	/**
	 * Held in an object, each instance is created once and reused by every dialog shown.
	 */
	val editGroupDetailsTitle: @Composable () -> Unit = {
				Text(text = "Edit group details")
	}

	/**
	 * Button content receives a RowScope it never uses.
	 */
	val chooseGroupPhotoButtonText: @Composable RowScope.() -> Unit = {
				Text(text = "Choose group photo")
	}

	val removeGroupPhotoButtonText: @Composable RowScope.() -> Unit = {
				Text(text = "Remove group photo")
	}

	val groupNameLabel: @Composable () -> Unit = {
				Text(text = "Group name")
	}

	val groupDescriptionLabel: @Composable () -> Unit = {
				Text(text = "Group description")
	}

	val saveButtonText: @Composable RowScope.() -> Unit = {
				Text(text = "Save")
	}

	val cancelButtonText: @Composable RowScope.() -> Unit = {
				Text(text = "Cancel")
	}
}
