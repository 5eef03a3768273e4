/*
 * Holds six parameterless composable lambdas, each drawing one fixed icon or line of text, and
 * none reads any state. Because they are properties of an object, each lambda instance is created
 * once when the object initializes. The header is typed on LazyItemScope.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

// Cached composable lambdas used by the add-members screen.
internal object ComposableSingletonsAddMembersScreenKt {

	/**
	 * Built once and shared by every composition of the screen.
	 */
	val backIcon: @Composable () -> Unit = {
				Icon(
					imageVector = Icons.AutoMirrored.Filled.ArrowBack,
					contentDescription = "Back",
					tint = Color.White,
				)
	}

	/**
	 * Unlike searchLeadingIcon, this icon carries a "Search" content description, so accessibility
	 * services announce it.
	 */
	val searchIcon: @Composable () -> Unit = {
				Icon(
					imageVector = Icons.Default.Search,
					contentDescription = "Search",
					tint = Color.White,
				)
	}

	/**
	 * This is static text only and does not reflect the current query.
	 */
	val searchContactsPlaceholder: @Composable () -> Unit = {
				Text(text = "Search contacts...")
	}

	/**
	 * A null content description marks this icon as decorative, so accessibility services skip it,
	 * and it uses the muted theme colour instead of white.
	 */
	val searchLeadingIcon: @Composable () -> Unit = {
				Icon(
					imageVector = Icons.Default.Search,
					contentDescription = null,
					tint = AppColors.muted,
				)
	}

	/**
	 * With no tint given, Icon falls back to its default, the surrounding content colour.
	 */
	val clearSearchIcon: @Composable () -> Unit = {
				Icon(
					imageVector = Icons.Default.Close,
					contentDescription = "Clear",
				)
	}

	/**
	 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
	 */
	val contactsOnLetsTalkhHeader: @Composable LazyItemScope.() -> Unit = {
				Text(
					text = "Contacts on LetsTalkh",
					modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 4.dp),
					color = AppColors.muted,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.labelMedium,
				)
	}
}
