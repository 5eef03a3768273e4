/*
 * Supplies AccountRecoveryViewModel objects from eight providers: secure preferences, PIN key
 * derivation, the database holder, a LazySodiumAndroid instance, the identity proof client, the
 * API client, the prekey uploader and the chat backup repository. create() stores the providers,
 * get() resolves them all, and newInstance() passes the values to the constructor in that same
 * order. Only newInstance() touches the constructor, so a change to its parameter list has to be
 * matched in the fields, create(), get() and newInstance() together.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader;
import com.zenrovex.letstalkh.data.ChatBackupRepository;
import com.zenrovex.letstalkh.data.network.IdentityProofClient;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccountRecoveryViewModel_Factory implements Factory<AccountRecoveryViewModel> {
  private final Provider<SecurePreferences> prefsProvider;

  private final Provider<PinKeyDerivation> derivationProvider;

  private final Provider<DatabaseHolder> databaseProvider;

  private final Provider<LazySodiumAndroid> sodiumProvider;

  private final Provider<IdentityProofClient> proofProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<PreKeyUploader> preKeysProvider;

  private final Provider<ChatBackupRepository> backupsProvider;

  /**
   * Private, so every factory comes from create(); the providers are kept unresolved until get().
   */
  private AccountRecoveryViewModel_Factory(Provider<SecurePreferences> prefsProvider,
      Provider<PinKeyDerivation> derivationProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<LazySodiumAndroid> sodiumProvider, Provider<IdentityProofClient> proofProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<PreKeyUploader> preKeysProvider,
      Provider<ChatBackupRepository> backupsProvider) {
    this.prefsProvider = prefsProvider;
    this.derivationProvider = derivationProvider;
    this.databaseProvider = databaseProvider;
    this.sodiumProvider = sodiumProvider;
    this.proofProvider = proofProvider;
    this.apiProvider = apiProvider;
    this.preKeysProvider = preKeysProvider;
    this.backupsProvider = backupsProvider;
  }

  @Override
  public AccountRecoveryViewModel get() {
    // Resolves all eight providers on each call, left to right, and returns a new view model;
    // nothing is cached, and a provider that throws stops construction before the constructor
    // runs.
    return newInstance(prefsProvider.get(), derivationProvider.get(), databaseProvider.get(), sodiumProvider.get(), proofProvider.get(), apiProvider.get(), preKeysProvider.get(), backupsProvider.get());
  }

  public static AccountRecoveryViewModel_Factory create(Provider<SecurePreferences> prefsProvider,
      Provider<PinKeyDerivation> derivationProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<LazySodiumAndroid> sodiumProvider, Provider<IdentityProofClient> proofProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<PreKeyUploader> preKeysProvider,
      Provider<ChatBackupRepository> backupsProvider) {
    return new AccountRecoveryViewModel_Factory(prefsProvider, derivationProvider, databaseProvider, sodiumProvider, proofProvider, apiProvider, preKeysProvider, backupsProvider);
  }

  /**
   * Direct constructor call with no null checks, for callers that already hold all eight
   * dependencies.
   */
  public static AccountRecoveryViewModel newInstance(SecurePreferences prefs,
      PinKeyDerivation derivation, DatabaseHolder database, LazySodiumAndroid sodium,
      IdentityProofClient proof, LetsTalkhApi api, PreKeyUploader preKeys,
      ChatBackupRepository backups) {
    return new AccountRecoveryViewModel(prefs, derivation, database, sodium, proof, api, preKeys, backups);
  }
}
