/*
 * Builds SetBioViewModel from a SecurePreferences provider and a ProfileRepository provider. Each
 * get call reads both providers and passes the values to newInstance, so every call produces a new
 * ViewModel.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import com.zenrovex.letstalkh.data.repository.ProfileRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SetBioViewModel_Factory implements Factory<SetBioViewModel> {
  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<ProfileRepository> profileProvider;

  private SetBioViewModel_Factory(Provider<SecurePreferences> preferencesProvider,
      Provider<ProfileRepository> profileProvider) {
    this.preferencesProvider = preferencesProvider;
    this.profileProvider = profileProvider;
  }

  @Override
  public SetBioViewModel get() {
    // Provider order must match the SetBioViewModel constructor: preferences first, then profile.
    return newInstance(preferencesProvider.get(), profileProvider.get());
  }

  public static SetBioViewModel_Factory create(Provider<SecurePreferences> preferencesProvider,
      Provider<ProfileRepository> profileProvider) {
    return new SetBioViewModel_Factory(preferencesProvider, profileProvider);
  }

  /**
   * Builds directly from ready values without going through the providers.
   */
  public static SetBioViewModel newInstance(SecurePreferences preferences,
      ProfileRepository profile) {
    return new SetBioViewModel(preferences, profile);
  }
}
