/*
 * Supplies LocalMigrationTransfer instances built from a Context and SecurePreferences. The
 * providers passed to create stay unresolved until get, which pulls one value from each and builds
 * a fresh transfer through newInstance.
 */
package com.zenrovex.letstalkh.data;

import android.content.Context;

import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LocalMigrationTransfer_Factory implements Factory<LocalMigrationTransfer> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private LocalMigrationTransfer_Factory(Provider<Context> contextProvider,
      Provider<SecurePreferences> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
  }

  // Java evaluates arguments left to right, so the Context is resolved before SecurePreferences.
  // Every call returns a new LocalMigrationTransfer.
  @Override
  public LocalMigrationTransfer get() {
    return newInstance(contextProvider.get(), preferencesProvider.get());
  }

  public static LocalMigrationTransfer_Factory create(Provider<Context> contextProvider,
      Provider<SecurePreferences> preferencesProvider) {
    return new LocalMigrationTransfer_Factory(contextProvider, preferencesProvider);
  }

  public static LocalMigrationTransfer newInstance(Context context,
      SecurePreferences preferences) {
    return new LocalMigrationTransfer(context, preferences);
  }
}
