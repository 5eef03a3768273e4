/*
 * Builds RegistrationViewModel instances from seven dependency providers. create wraps the
 * providers once, and each get call pulls one value from every provider and hands them to
 * newInstance, which calls the ViewModel constructor. Whether those values are shared or fresh
 * depends on how each provider is scoped, not on this class.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader;
import com.zenrovex.letstalkh.data.network.IdentityProofClient;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RegistrationViewModel_Factory implements Factory<RegistrationViewModel> {
  /**
   * There is one provider per constructor argument, each set once in the constructor and never
   * replaced.
   */
  private final Provider<PinKeyDerivation> pinKeyDerivationProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<LazySodiumAndroid> lazySodiumProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<DatabaseHolder> databaseHolderProvider;

  private final Provider<PreKeyUploader> preKeyUploaderProvider;

  private final Provider<IdentityProofClient> identityProofProvider;

  /**
   * Private, so instances come only from create.
   */
  private RegistrationViewModel_Factory(Provider<PinKeyDerivation> pinKeyDerivationProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<LazySodiumAndroid> lazySodiumProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<DatabaseHolder> databaseHolderProvider,
      Provider<PreKeyUploader> preKeyUploaderProvider,
      Provider<IdentityProofClient> identityProofProvider) {
    this.pinKeyDerivationProvider = pinKeyDerivationProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.lazySodiumProvider = lazySodiumProvider;
    this.apiProvider = apiProvider;
    this.databaseHolderProvider = databaseHolderProvider;
    this.preKeyUploaderProvider = preKeyUploaderProvider;
    this.identityProofProvider = identityProofProvider;
  }

  @Override
  public RegistrationViewModel get() {
    // Providers are read in the exact order of the RegistrationViewModel constructor parameters. A
    // new ViewModel is built on every call, and nothing is cached here.
    return newInstance(pinKeyDerivationProvider.get(), securePreferencesProvider.get(), lazySodiumProvider.get(), apiProvider.get(), databaseHolderProvider.get(), preKeyUploaderProvider.get(), identityProofProvider.get());
  }

  /**
   * Takes providers rather than values, so no dependency is resolved until get runs.
   */
  public static RegistrationViewModel_Factory create(
      Provider<PinKeyDerivation> pinKeyDerivationProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<LazySodiumAndroid> lazySodiumProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<DatabaseHolder> databaseHolderProvider,
      Provider<PreKeyUploader> preKeyUploaderProvider,
      Provider<IdentityProofClient> identityProofProvider) {
    return new RegistrationViewModel_Factory(pinKeyDerivationProvider, securePreferencesProvider, lazySodiumProvider, apiProvider, databaseHolderProvider, preKeyUploaderProvider, identityProofProvider);
  }

  /**
   * Builds a ViewModel directly from ready values, bypassing the providers. Argument order must
   * match the constructor, so a change to the constructor signature needs matching changes here,
   * in get and in create.
   */
  public static RegistrationViewModel newInstance(PinKeyDerivation pinKeyDerivation,
      SecurePreferences securePreferences, LazySodiumAndroid lazySodium, LetsTalkhApi api,
      DatabaseHolder databaseHolder, PreKeyUploader preKeyUploader,
      IdentityProofClient identityProof) {
    return new RegistrationViewModel(pinKeyDerivation, securePreferences, lazySodium, api, databaseHolder, preKeyUploader, identityProof);
  }
}
