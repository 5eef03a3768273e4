/*
 * Builds MigrationImportViewModel objects for Dagger from nine providers: the Android Context, the
 * local migration transfer, the backup repository, preferences, PIN key derivation, the database
 * holder, the API client, a LazySodiumAndroid instance and an identity proof client. create stores
 * the providers without resolving them. Each get call resolves all nine in constructor-parameter
 * order and passes them by position to newInstance, which runs the constructor. The fields, the
 * get arguments and the newInstance parameters must therefore stay in the same order. Which
 * instances are shared between calls is decided by each provider.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import android.content.Context;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.data.ChatBackupRepository;
import com.zenrovex.letstalkh.data.LocalMigrationTransfer;
import com.zenrovex.letstalkh.data.network.IdentityProofClient;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MigrationImportViewModel_Factory implements Factory<MigrationImportViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalMigrationTransfer> transferProvider;

  private final Provider<ChatBackupRepository> backupsProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<PinKeyDerivation> derivationProvider;

  private final Provider<DatabaseHolder> databaseProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<LazySodiumAndroid> sodiumProvider;

  private final Provider<IdentityProofClient> identityProofProvider;

  /**
   * Private, so construction goes through create; each argument is stored in the field of the same
   * name.
   */
  private MigrationImportViewModel_Factory(Provider<Context> contextProvider,
      Provider<LocalMigrationTransfer> transferProvider,
      Provider<ChatBackupRepository> backupsProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<PinKeyDerivation> derivationProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<LazySodiumAndroid> sodiumProvider,
      Provider<IdentityProofClient> identityProofProvider) {
    this.contextProvider = contextProvider;
    this.transferProvider = transferProvider;
    this.backupsProvider = backupsProvider;
    this.preferencesProvider = preferencesProvider;
    this.derivationProvider = derivationProvider;
    this.databaseProvider = databaseProvider;
    this.apiProvider = apiProvider;
    this.sodiumProvider = sodiumProvider;
    this.identityProofProvider = identityProofProvider;
  }

  @Override
  public MigrationImportViewModel get() {
    // Builds a new view model per call; all nine providers are resolved before the constructor
    // runs, so a provider that throws leaves no partly built view model.
    return newInstance(contextProvider.get(), transferProvider.get(), backupsProvider.get(), preferencesProvider.get(), derivationProvider.get(), databaseProvider.get(), apiProvider.get(), sodiumProvider.get(), identityProofProvider.get());
  }

  /**
   * Returns a new factory wrapping the given providers on every call; nothing is resolved yet.
   */
  public static MigrationImportViewModel_Factory create(Provider<Context> contextProvider,
      Provider<LocalMigrationTransfer> transferProvider,
      Provider<ChatBackupRepository> backupsProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<PinKeyDerivation> derivationProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<LazySodiumAndroid> sodiumProvider,
      Provider<IdentityProofClient> identityProofProvider) {
    return new MigrationImportViewModel_Factory(contextProvider, transferProvider, backupsProvider, preferencesProvider, derivationProvider, databaseProvider, apiProvider, sodiumProvider, identityProofProvider);
  }

  /**
   * Static path that bypasses providers; it takes the nine resolved dependencies in the
   * constructor's order and forwards them unchanged.
   */
  public static MigrationImportViewModel newInstance(Context context, LocalMigrationTransfer transfer,
      ChatBackupRepository backups, SecurePreferences preferences, PinKeyDerivation derivation,
      DatabaseHolder database, LetsTalkhApi api, LazySodiumAndroid sodium,
      IdentityProofClient identityProof) {
    return new MigrationImportViewModel(context, transfer, backups, preferences, derivation, database, api, sodium, identityProof);
  }
}
