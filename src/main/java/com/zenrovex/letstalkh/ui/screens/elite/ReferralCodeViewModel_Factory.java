/*
 * Builds ReferralCodeViewModel instances for Dagger. create() wraps the two dependency providers,
 * and each get() pulls one API client and one preferences object from them and hands both to
 * newInstance, which calls the constructor. Every get() returns a new view model, while the
 * providers decide whether their values are shared.
 */
package com.zenrovex.letstalkh.ui.screens.elite;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReferralCodeViewModel_Factory implements Factory<ReferralCodeViewModel> {
  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private ReferralCodeViewModel_Factory(Provider<LetsTalkhApi> apiProvider,
      Provider<SecurePreferences> preferencesProvider) {
    this.apiProvider = apiProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ReferralCodeViewModel get() {
    // Providers are read in the constructor's parameter order: API first, then preferences.
    return newInstance(apiProvider.get(), preferencesProvider.get());
  }

  public static ReferralCodeViewModel_Factory create(Provider<LetsTalkhApi> apiProvider,
      Provider<SecurePreferences> preferencesProvider) {
    return new ReferralCodeViewModel_Factory(apiProvider, preferencesProvider);
  }

  public static ReferralCodeViewModel newInstance(LetsTalkhApi api,
      SecurePreferences preferences) {
    return new ReferralCodeViewModel(api, preferences);
  }
}
