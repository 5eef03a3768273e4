/*
 * Constructs ProfileRepository from an application Context, the LetsTalkhApi client,
 * SecurePreferences and a DatabaseHolder. create stores the four providers without calling them;
 * get pulls one value from each and hands them to newInstance, which calls the constructor
 * directly.
 */
package com.zenrovex.letstalkh.data.repository;

import android.content.Context;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileRepository_Factory implements Factory<ProfileRepository> {
  private final Provider<Context> appContextProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<DatabaseHolder> databaseHolderProvider;

  private ProfileRepository_Factory(Provider<Context> appContextProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> securePreferencesProvider,
      Provider<DatabaseHolder> databaseHolderProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.databaseHolderProvider = databaseHolderProvider;
  }

  /**
   * Every call resolves all four providers again, left to right in constructor order, and builds a
   * new repository; this class caches nothing between calls.
   */
  @Override
  public ProfileRepository get() {
    return newInstance(appContextProvider.get(), apiProvider.get(), securePreferencesProvider.get(), databaseHolderProvider.get());
  }

  public static ProfileRepository_Factory create(Provider<Context> appContextProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> securePreferencesProvider,
      Provider<DatabaseHolder> databaseHolderProvider) {
    return new ProfileRepository_Factory(appContextProvider, apiProvider, securePreferencesProvider, databaseHolderProvider);
  }

  /**
   * Matches the constructor by position only and checks none of the values, unlike the
   * module-backed factories, which pass their result through a null check.
   */
  public static ProfileRepository newInstance(Context appContext, LetsTalkhApi api,
      SecurePreferences securePreferences, DatabaseHolder databaseHolder) {
    return new ProfileRepository(appContext, api, securePreferences, databaseHolder);
  }
}
