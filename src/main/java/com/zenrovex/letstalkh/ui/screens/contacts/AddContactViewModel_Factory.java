/*
 * Builds AddContactViewModel for Dagger. The two stored providers are asked for an API client and
 * secure preferences, and newInstance passes both to the constructor.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AddContactViewModel_Factory implements Factory<AddContactViewModel> {
  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private AddContactViewModel_Factory(Provider<LetsTalkhApi> apiProvider,
      Provider<SecurePreferences> securePreferencesProvider) {
    this.apiProvider = apiProvider;
    this.securePreferencesProvider = securePreferencesProvider;
  }

  @Override
  public AddContactViewModel get() {
    return newInstance(apiProvider.get(), securePreferencesProvider.get());
  }

  /**
   * Returns a new factory on each call. The constructor is private, so this is the only way to
   * obtain one.
   */
  public static AddContactViewModel_Factory create(Provider<LetsTalkhApi> apiProvider,
      Provider<SecurePreferences> securePreferencesProvider) {
    return new AddContactViewModel_Factory(apiProvider, securePreferencesProvider);
  }

  public static AddContactViewModel newInstance(LetsTalkhApi api,
      SecurePreferences securePreferences) {
    return new AddContactViewModel(api, securePreferences);
  }
}
