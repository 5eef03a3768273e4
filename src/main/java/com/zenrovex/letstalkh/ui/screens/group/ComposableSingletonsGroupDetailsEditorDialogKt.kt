package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable lambdas used by the group details editor dialog.
internal object ComposableSingletonsGroupDetailsEditorDialogKt {

	/**
	 * Held in an object, each instance is created once and reused by every dialog shown.
	 */
	val lambdaNeg1710987390: @Composable () -> Unit = {
				Text(text = "Edit group details")
	}

	/**
	 * Button content receives a RowScope it never uses.
	 */
	val lambda606141558: @Composable RowScope.() -> Unit = {
				Text(text = "Choose group photo")
	}

	val lambdaNeg2063170479: @Composable RowScope.() -> Unit = {
				Text(text = "Remove group photo")
	}

	val lambdaNeg754292589: @Composable () -> Unit = {
				Text(text = "Group name")
	}

	val lambda2027887882: @Composable () -> Unit = {
				Text(text = "Group description")
	}

	val lambdaNeg100673157: @Composable RowScope.() -> Unit = {
				Text(text = "Save")
	}

	val lambda426720893: @Composable RowScope.() -> Unit = {
				Text(text = "Cancel")
	}
}
