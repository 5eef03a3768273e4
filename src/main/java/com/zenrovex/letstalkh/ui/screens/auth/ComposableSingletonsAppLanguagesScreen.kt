/*
 * Shares two Compose lambdas for a language search field: a hint read from string resources and a
 * search icon, both drawn in the theme's onSurfaceVariant color.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zenrovex.letstalkh.R

internal val searchLanguageHintText: @Composable () -> Unit = { Text(stringResource(R.string.search_language_hint), color = MaterialTheme.colorScheme.onSurfaceVariant) }
/**
 * The fixed content description gives screen readers a label to announce for the icon.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = "Search", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
