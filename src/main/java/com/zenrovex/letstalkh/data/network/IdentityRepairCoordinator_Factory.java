/*
 * Assembles IdentityRepairCoordinator objects from four dependencies: the LetsTalkhApi, a
 * PreKeyUploader, SecurePreferences and an IdentityProofClient. Each is held as a provider and
 * resolved only inside get, so building this factory creates nothing. get resolves the four in
 * declaration order and passes them by position to newInstance.
 */
package com.zenrovex.letstalkh.data.network;

import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class IdentityRepairCoordinator_Factory implements Factory<IdentityRepairCoordinator> {
  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<PreKeyUploader> preKeyUploaderProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<IdentityProofClient> proofProvider;

  private IdentityRepairCoordinator_Factory(Provider<LetsTalkhApi> apiProvider,
      Provider<PreKeyUploader> preKeyUploaderProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<IdentityProofClient> proofProvider) {
    this.apiProvider = apiProvider;
    this.preKeyUploaderProvider = preKeyUploaderProvider;
    this.preferencesProvider = preferencesProvider;
    this.proofProvider = proofProvider;
  }

  // Every call returns a new coordinator built from freshly resolved values. Two calls give two
  // coordinators, and whether they share dependencies depends on how each provider was bound.
  @Override
  public IdentityRepairCoordinator get() {
    return newInstance(apiProvider.get(), preKeyUploaderProvider.get(), preferencesProvider.get(), proofProvider.get());
  }

  public static IdentityRepairCoordinator_Factory create(Provider<LetsTalkhApi> apiProvider,
      Provider<PreKeyUploader> preKeyUploaderProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<IdentityProofClient> proofProvider) {
    return new IdentityRepairCoordinator_Factory(apiProvider, preKeyUploaderProvider, preferencesProvider, proofProvider);
  }

  // The parameter order mirrors the IdentityRepairCoordinator constructor one to one.
  public static IdentityRepairCoordinator newInstance(LetsTalkhApi api,
      PreKeyUploader preKeyUploader, SecurePreferences preferences, IdentityProofClient proof) {
    return new IdentityRepairCoordinator(api, preKeyUploader, preferences, proof);
  }
}
