package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

// Cached composable lambdas used by the add-members screen.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsAddMembersScreenKt {

	/**
	 * Built once and shared by every composition of the screen. false marks the body as capturing
	 * nothing, so it is never tracked for recomposition. Bit 0 of changed forces a run; otherwise
	 * the body skips when the low two bits equal 2. For example, changed = 2 skips, while 1 or 3
	 * runs.
	 */
	val lambda1286421177: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			1286421177,
			false,
		) { composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
				if (isTraceInProgress()) {
					// The key and label repeat this instance's key so trace spans name this
					// lambda. Each start pairs with the traceEventEnd below, which sits under the
					// same check.
					traceEventStart(
						1286421177,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$AddMembersScreenKt.lambda\$1286421177.<anonymous> (AddMembersScreen.kt:89)",
					)
				}

				Icon(
					imageVector = Icons.AutoMirrored.Filled.ArrowBack,
					contentDescription = "Back",
					tint = Color.White,
				)

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				// Skipping still has to move the composer past this group's stored slots, or later
				// siblings would read the wrong entries.
				composer.skipToGroupEnd()
			}
		} as Function2<Composer, Int, Unit>

	val lambdaNeg197640788: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			-197640788,
			false,
		) { composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						-197640788,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$AddMembersScreenKt.lambda\$-197640788.<anonymous> (AddMembersScreen.kt:98)",
					)
				}

				// This description is announced by screen readers, unlike the search icon with a
				// null description further down.
				Icon(
					imageVector = Icons.Default.Search,
					contentDescription = "Search",
					tint = Color.White,
				)

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function2<Composer, Int, Unit>

	val lambdaNeg534266017: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			-534266017,
			false,
		) { composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						-534266017,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$AddMembersScreenKt.lambda\$-534266017.<anonymous> (AddMembersScreen.kt:145)",
					)
				}

				Text(text = "Search contacts...")

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function2<Composer, Int, Unit>

	val lambda1098631712: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			1098631712,
			false,
		) { composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						1098631712,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$AddMembersScreenKt.lambda\$1098631712.<anonymous> (AddMembersScreen.kt:147)",
					)
				}

				// A null description marks the icon as decorative, so accessibility services pass
				// over it.
				Icon(
					imageVector = Icons.Default.Search,
					contentDescription = null,
					tint = AppColors.muted,
				)

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function2<Composer, Int, Unit>

	val lambda974262490: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			974262490,
			false,
		) { composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						974262490,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$AddMembersScreenKt.lambda\$974262490.<anonymous> (AddMembersScreen.kt:152)",
					)
				}

				// No tint is given, so the icon takes the surrounding content color rather than
				// white.
				Icon(
					imageVector = Icons.Default.Close,
					contentDescription = "Clear",
				)

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function2<Composer, Int, Unit>

	/**
	 * With a receiver the mask is 17. The LazyItemScope bits are ignored, and only bit 4 and the
	 * force bit decide. changed = 16 skips; 0 or 17 runs.
	 */
	val lambda1491822579: Function3<LazyItemScope, Composer, Int, Unit> =
		composableLambdaInstance(
			1491822579,
			false,
		) { item: LazyItemScope, composer: Composer, changed: Int ->
			if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
				if (isTraceInProgress()) {
					traceEventStart(
						1491822579,
						changed,
						-1,
						"com.zenrovex.letstalkh.ui.screens.group.ComposableSingletons\$AddMembersScreenKt.lambda\$1491822579.<anonymous> (AddMembersScreen.kt:188)",
					)
				}

				Text(
					text = "Contacts on LetsTalkh",
					modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 4.dp),
					color = AppColors.muted,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.labelMedium,
				)

				if (isTraceInProgress()) {
					traceEventEnd()
				}
			} else {
				composer.skipToGroupEnd()
			}
		} as Function3<LazyItemScope, Composer, Int, Unit>
}
