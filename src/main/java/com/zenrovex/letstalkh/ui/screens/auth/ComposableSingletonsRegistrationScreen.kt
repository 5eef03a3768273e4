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

/**
 * Each lambda is created once and held here, so every composition that uses it gets the same
 * instance and its identity never changes between recompositions.
 */
internal object `ComposableSingletons$RegistrationScreenKt` {
  /**
   * The RowScope receiver matches the content slot of Material buttons, so these texts are laid
   * out in a row.
   */
  internal val `lambda$-1649664168`: @Composable RowScope.() -> Unit = @Composable {
    // The platform's android.R.string.cancel is already translated by the system, so the app needs
    // no string of its own.
    Text(stringResource(android.R.string.cancel))
  }

  internal val `lambda$-1825376719`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.select_country_hint))
  }

  internal val `lambda$-2064704969`: @Composable () -> Unit = @Composable {
    // Unlike the other icons here, this one carries a content description, so accessibility
    // services announce it.
    Icon(
      Icons.Default.Close,
      stringResource(R.string.clear_country_search)
    )
  }

  internal val `lambda$1392317248`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.search_countries))
  }

  internal val `lambda$-609794494`: @Composable () -> Unit = @Composable {
    // A null description marks the icon as decorative, so screen readers skip it.
    Icon(Icons.Default.Search, null)
  }

  internal val `lambda$-553126725`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Done")
  }

  internal val `lambda$713314863`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Check, null)
  }

  internal val `lambda$1602433364`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.master_recovery_save_title))
  }

  internal val `lambda$810041543`: @Composable () -> Unit = @Composable {
    Text(
      text = "This email address is already registered. Use Existing User or enter a different email."
    )
  }

  internal val `lambda$-1236892782`: @Composable () -> Unit = @Composable {
    Text(text = "abc@example.com")
  }

  internal val `lambda$1977399512`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Continue setup")
  }

  internal val `lambda$-1435934673`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Recover existing account")
  }

  internal val `lambda$1522263627`: @Composable () -> Unit = @Composable {
    Text(text = "LT")
  }

  internal val `lambda$1801473531`: @Composable () -> Unit = @Composable {
    Text(text = "456987")
  }

  internal val `lambda$-940406404`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Tag, null)
  }

  internal val `lambda$1783875285`: @Composable () -> Unit = @Composable {
    Text(text = "e.g. SNSO7K2P")
  }

  internal val `lambda$-1584337258`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Lock, null)
  }

  internal val `lambda$-577414569`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Lock, null)
  }

  internal val `lambda$-2023165755`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Show Recovery Master Key")
  }
}
