/*
 * Builds SettingsViewModel instances for Dagger from four providers: preferences, profile
 * repository, API and database holder. create only stores the providers, so nothing is resolved
 * until get, which pulls one value from each and passes them to newInstance.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.ProfileRepository;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<ProfileRepository> profileProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<DatabaseHolder> databaseProvider;

  private SettingsViewModel_Factory(Provider<SecurePreferences> preferencesProvider,
      Provider<ProfileRepository> profileProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<DatabaseHolder> databaseProvider) {
    this.preferencesProvider = preferencesProvider;
    this.profileProvider = profileProvider;
    this.apiProvider = apiProvider;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Calls every provider again on each call and returns a new SettingsViewModel each time; whether
   * the four dependencies are shared depends on how each Provider is scoped.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(preferencesProvider.get(), profileProvider.get(), apiProvider.get(), databaseProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<SecurePreferences> preferencesProvider,
      Provider<ProfileRepository> profileProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<DatabaseHolder> databaseProvider) {
    return new SettingsViewModel_Factory(preferencesProvider, profileProvider, apiProvider, databaseProvider);
  }

  /**
   * Constructs directly from ready values, bypassing the providers, and passes them in the
   * constructor's order.
   */
  public static SettingsViewModel newInstance(SecurePreferences preferences,
      ProfileRepository profile, LetsTalkhApi api, DatabaseHolder database) {
    return new SettingsViewModel(preferences, profile, api, database);
  }
}
