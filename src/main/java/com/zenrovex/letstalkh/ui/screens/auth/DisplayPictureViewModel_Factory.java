/*
 * Supplies DisplayPictureViewModel objects from a SecurePreferences provider and a
 * ProfileRepository provider. create() wraps the providers, get() resolves both, and newInstance()
 * calls the constructor with them in that order.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import com.zenrovex.letstalkh.data.repository.ProfileRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DisplayPictureViewModel_Factory implements Factory<DisplayPictureViewModel> {
  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private DisplayPictureViewModel_Factory(Provider<SecurePreferences> securePreferencesProvider,
      Provider<ProfileRepository> profileRepositoryProvider) {
    this.securePreferencesProvider = securePreferencesProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public DisplayPictureViewModel get() {
    // Each call resolves both providers again and builds a new view model; this factory keeps no
    // instance between calls.
    return newInstance(securePreferencesProvider.get(), profileRepositoryProvider.get());
  }

  public static DisplayPictureViewModel_Factory create(
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new DisplayPictureViewModel_Factory(securePreferencesProvider, profileRepositoryProvider);
  }

  /**
   * Plain constructor call; callers that already hold both dependencies can skip the providers.
   */
  public static DisplayPictureViewModel newInstance(SecurePreferences securePreferences,
      ProfileRepository profileRepository) {
    return new DisplayPictureViewModel(securePreferences, profileRepository);
  }
}
