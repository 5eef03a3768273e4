/*
 * Builds LetsLinkDevicesViewModel instances for dependency injection. Its one dependency,
 * SecurePreferences, is resolved from the stored provider on each get() and passed to newInstance.
 */
package com.zenrovex.letstalkh.ui.screens.home;

import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class LetsLinkDevicesViewModel_Factory implements Factory<LetsLinkDevicesViewModel> {
  private final Provider<SecurePreferences> securePreferencesProvider;

  private LetsLinkDevicesViewModel_Factory(Provider<SecurePreferences> securePreferencesProvider) {
    this.securePreferencesProvider = securePreferencesProvider;
  }

  @Override
  public LetsLinkDevicesViewModel get() {
    // Each call returns a new view model; the provider's scope decides whether the preferences
    // object is fresh or shared.
    return newInstance(securePreferencesProvider.get());
  }

  public static LetsLinkDevicesViewModel_Factory create(
      Provider<SecurePreferences> securePreferencesProvider) {
    return new LetsLinkDevicesViewModel_Factory(securePreferencesProvider);
  }

  // Direct construction for callers that already hold the preferences.
  public static LetsLinkDevicesViewModel newInstance(SecurePreferences securePreferences) {
    return new LetsLinkDevicesViewModel(securePreferences);
  }
}
