/*
 * Builds BackupSettingsViewModel objects for Dagger from a backup repository provider and a
 * preferences provider. create only stores the two providers. Each get resolves both and passes
 * them to newInstance, which runs the constructor.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import com.zenrovex.letstalkh.data.ChatBackupRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackupSettingsViewModel_Factory implements Factory<BackupSettingsViewModel> {
  private final Provider<ChatBackupRepository> backupsProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private BackupSettingsViewModel_Factory(Provider<ChatBackupRepository> backupsProvider,
      Provider<SecurePreferences> preferencesProvider) {
    this.backupsProvider = backupsProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public BackupSettingsViewModel get() {
    // Builds a new view model per call; backups is resolved before preferences, matching the
    // constructor's parameter order.
    return newInstance(backupsProvider.get(), preferencesProvider.get());
  }

  public static BackupSettingsViewModel_Factory create(
      Provider<ChatBackupRepository> backupsProvider,
      Provider<SecurePreferences> preferencesProvider) {
    return new BackupSettingsViewModel_Factory(backupsProvider, preferencesProvider);
  }

  /**
   * Static entry point for callers that already hold both dependencies; it only forwards them.
   */
  public static BackupSettingsViewModel newInstance(ChatBackupRepository backups,
      SecurePreferences preferences) {
    return new BackupSettingsViewModel(backups, preferences);
  }
}
