/*
 * Supplies fixed composable snippets (labels, hints, placeholders and icons) as properties of one
 * object, so each lambda is created once when the object initialises and callers pass the same
 * instance as slot content on every recomposition. Some text comes from string resources, resolved
 * when the lambda is composed so it follows the current locale; the rest is literal. No state is
 * shared between the properties, and none needs a call order.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zenrovex.letstalkh.R

internal object `ComposableSingletons$RegistrationScreenKt` {
  /**
   * The RowScope receiver fits Material3 button content slots, and the label reuses the platform's
   * own cancel string.
   */
  internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(android.R.string.cancel))
  }

  internal val selectCountryHint: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.select_country_hint))
  }

  /**
   * Unlike the other icons here, this one passes a content description, so screen readers announce
   * the clear action.
   */
  internal val clearCountrySearchIcon: @Composable () -> Unit = @Composable {
    Icon(
      Icons.Default.Close,
      stringResource(R.string.clear_country_search)
    )
  }

  internal val searchCountriesPlaceholder: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.search_countries))
  }

  internal val searchIcon: @Composable () -> Unit = @Composable {
    // A null content description marks the icon as decorative, so accessibility services skip it.
    Icon(Icons.Default.Search, null)
  }

  /**
   * Button content slots take RowScope lambdas, so these labels can be passed straight into a
   * Button.
   */
  internal val doneButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Done")
  }

  internal val checkIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Check, null)
  }

  internal val masterRecoverySaveTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.master_recovery_save_title))
  }

  internal val emailAlreadyRegisteredText: @Composable () -> Unit = @Composable {
    Text(
      text = "This email address is already registered. Use Existing User or enter a different email."
    )
  }

  internal val emailPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "abc@example.com")
  }

  internal val continueSetupButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Continue setup")
  }

  internal val recoverExistingAccountButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Recover existing account")
  }

  internal val pinPrefixText: @Composable () -> Unit = @Composable {
    Text(text = "LT")
  }

  internal val pinDigitsPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "456987")
  }

  internal val tagIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Tag, null)
  }

  internal val passwordPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "e.g. SNSO7K2P")
  }

  internal val passwordLockIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Lock, null)
  }

  internal val confirmationLockIcon: @Composable () -> Unit = @Composable {
    // This draws the same as passwordLockIcon but is a separate instance, so editing one leaves
    // the other unchanged.
    Icon(Icons.Default.Lock, null)
  }

  /**
   * Declared with RowScope like the other button labels, so it fits a Material3 button content
   * slot.
   */
  internal val showRecoveryMasterKeyButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Show Recovery Master Key")
  }
}
