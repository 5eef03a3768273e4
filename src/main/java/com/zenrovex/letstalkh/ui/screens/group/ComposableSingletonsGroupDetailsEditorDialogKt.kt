package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the group details editor dialog.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsGroupDetailsEditorDialogKt {

	/**
	 * Held in an object, each instance is created once and reused by every dialog shown. false
	 * means there is no captured state to track. The body skips only when changed's low two bits
	 * are 2 and bit 0 is clear. For example, 2 skips and 3 runs.
	 */
	val lambdaNeg1710987390: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			-1710987390,
			false,
		) { composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						-1710987390,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$GroupDetailsEditorDialogKt.lambda\$-1710987390.<anonymous> (GroupDetailsEditorDialog.kt:37)",
					)
				}

				Text(text = "Edit group details")

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function2<Composer, Int, Unit>

	/**
	 * Button content receives a RowScope it never uses, so only bit 4 and bit 0 of changed matter.
	 * 16 skips and 17 runs.
	 */
	val lambda606141558: Function3<RowScope, Composer, Int, Unit> =
		composableLambdaInstance(
			606141558,
			false,
		) { textButtonScope: RowScope, composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
				if (isTraceInProgress()) {
					// The trace key and label repeat the instance key so profiler spans name this
					// lambda. The matching end sits under the same isTraceInProgress check.
					traceEventStart(
						606141558,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$GroupDetailsEditorDialogKt.lambda\$606141558.<anonymous> (GroupDetailsEditorDialog.kt:43)",
					)
				}

				Text(text = "Choose group photo")

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				// Skipping must still consume this group, keeping the composer aligned with the
				// stored slots of the groups that follow.
				composer.skipToGroupEnd()
			}
		} as Function3<RowScope, Composer, Int, Unit>

	val lambdaNeg2063170479: Function3<RowScope, Composer, Int, Unit> =
		composableLambdaInstance(
			-2063170479,
			false,
		) { textButtonScope: RowScope, composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						-2063170479,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$GroupDetailsEditorDialogKt.lambda\$-2063170479.<anonymous> (GroupDetailsEditorDialog.kt:45)",
					)
				}

				Text(text = "Remove group photo")

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function3<RowScope, Composer, Int, Unit>

	val lambdaNeg754292589: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			-754292589,
			false,
		) { composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						-754292589,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$GroupDetailsEditorDialogKt.lambda\$-754292589.<anonymous> (GroupDetailsEditorDialog.kt:47)",
					)
				}

				// Unlike the button texts, this takes no receiver, so the two-bit mask applies.
				Text(text = "Group name")

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function2<Composer, Int, Unit>

	val lambda2027887882: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			2027887882,
			false,
		) { composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						2027887882,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$GroupDetailsEditorDialogKt.lambda\$2027887882.<anonymous> (GroupDetailsEditorDialog.kt:48)",
					)
				}

				Text(text = "Group description")

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function2<Composer, Int, Unit>

	val lambdaNeg100673157: Function3<RowScope, Composer, Int, Unit> =
		composableLambdaInstance(
			-100673157,
			false,
		) { textButtonScope: RowScope, composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						-100673157,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$GroupDetailsEditorDialogKt.lambda\$-100673157.<anonymous> (GroupDetailsEditorDialog.kt:54)",
					)
				}

				Text(text = "Save")

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function3<RowScope, Composer, Int, Unit>

	val lambda426720893: Function3<RowScope, Composer, Int, Unit> =
		composableLambdaInstance(
			426720893,
			false,
		) { textButtonScope: RowScope, composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						426720893,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$GroupDetailsEditorDialogKt.lambda\$426720893.<anonymous> (GroupDetailsEditorDialog.kt:55)",
					)
				}

				Text(text = "Cancel")

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function3<RowScope, Composer, Int, Unit>
}
