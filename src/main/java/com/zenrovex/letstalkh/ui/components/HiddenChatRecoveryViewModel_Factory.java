/*
 * Builds HiddenChatRecoveryViewModel instances from two providers: secure preferences and the
 * LetsTalkhApi client. create stores the providers, and get draws one value from each and passes
 * them to newInstance, which invokes the constructor.
 */
package com.zenrovex.letstalkh.ui.components;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HiddenChatRecoveryViewModel_Factory implements Factory<HiddenChatRecoveryViewModel> {
  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private HiddenChatRecoveryViewModel_Factory(Provider<SecurePreferences> preferencesProvider,
      Provider<LetsTalkhApi> apiProvider) {
    this.preferencesProvider = preferencesProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public HiddenChatRecoveryViewModel get() {
    // Both providers are queried on every call, preferences first and then the API, matching the
    // constructor's parameter order.
    return newInstance(preferencesProvider.get(), apiProvider.get());
  }

  public static HiddenChatRecoveryViewModel_Factory create(
      Provider<SecurePreferences> preferencesProvider, Provider<LetsTalkhApi> apiProvider) {
    return new HiddenChatRecoveryViewModel_Factory(preferencesProvider, apiProvider);
  }

  public static HiddenChatRecoveryViewModel newInstance(SecurePreferences preferences,
      LetsTalkhApi api) {
    return new HiddenChatRecoveryViewModel(preferences, api);
  }
}
