/*
 * Builds DataMigrationViewModel objects for Dagger from four providers: the backup repository, the
 * local migration transfer, preferences and the API client. create stores them unresolved. Each
 * get call resolves all four in constructor order and passes them to newInstance, which calls the
 * constructor. Whether a dependency is shared between calls is up to its provider, so this class
 * holds no view model state of its own.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import com.zenrovex.letstalkh.data.ChatBackupRepository;
import com.zenrovex.letstalkh.data.LocalMigrationTransfer;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DataMigrationViewModel_Factory implements Factory<DataMigrationViewModel> {
  private final Provider<ChatBackupRepository> backupsProvider;

  private final Provider<LocalMigrationTransfer> transferProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private DataMigrationViewModel_Factory(Provider<ChatBackupRepository> backupsProvider,
      Provider<LocalMigrationTransfer> transferProvider,
      Provider<SecurePreferences> preferencesProvider, Provider<LetsTalkhApi> apiProvider) {
    this.backupsProvider = backupsProvider;
    this.transferProvider = transferProvider;
    this.preferencesProvider = preferencesProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public DataMigrationViewModel get() {
    // Each call yields a new DataMigrationViewModel; a provider that throws stops the build before
    // the constructor runs.
    return newInstance(backupsProvider.get(), transferProvider.get(), preferencesProvider.get(), apiProvider.get());
  }

  public static DataMigrationViewModel_Factory create(Provider<ChatBackupRepository> backupsProvider,
      Provider<LocalMigrationTransfer> transferProvider,
      Provider<SecurePreferences> preferencesProvider, Provider<LetsTalkhApi> apiProvider) {
    return new DataMigrationViewModel_Factory(backupsProvider, transferProvider, preferencesProvider, apiProvider);
  }

  /**
   * Static route for callers that already hold the four dependencies; the arguments reach the
   * constructor in the same order.
   */
  public static DataMigrationViewModel newInstance(ChatBackupRepository backups,
      LocalMigrationTransfer transfer, SecurePreferences preferences, LetsTalkhApi api) {
    return new DataMigrationViewModel(backups, transfer, preferences, api);
  }
}
