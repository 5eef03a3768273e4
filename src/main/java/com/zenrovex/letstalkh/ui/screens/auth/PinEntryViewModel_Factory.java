/*
 * Supplies PinEntryViewModel objects from four providers: PIN key derivation, secure preferences,
 * the self-destruct manager and the database holder. create() stores them, get() resolves each
 * one, and newInstance() passes the values to the constructor in that order.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;
import com.zenrovex.letstalkh.security.SelfDestructManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PinEntryViewModel_Factory implements Factory<PinEntryViewModel> {
  private final Provider<PinKeyDerivation> pinKeyDerivationProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<SelfDestructManager> selfDestructManagerProvider;

  private final Provider<DatabaseHolder> databaseHolderProvider;

  /**
   * Private, so factories come only from create(); the providers are not resolved here.
   */
  private PinEntryViewModel_Factory(Provider<PinKeyDerivation> pinKeyDerivationProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<SelfDestructManager> selfDestructManagerProvider,
      Provider<DatabaseHolder> databaseHolderProvider) {
    this.pinKeyDerivationProvider = pinKeyDerivationProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.selfDestructManagerProvider = selfDestructManagerProvider;
    this.databaseHolderProvider = databaseHolderProvider;
  }

  @Override
  public PinEntryViewModel get() {
    // Resolves the four providers left to right on every call and constructs a new view model; no
    // instance is kept, so two calls give two distinct view models.
    return newInstance(pinKeyDerivationProvider.get(), securePreferencesProvider.get(), selfDestructManagerProvider.get(), databaseHolderProvider.get());
  }

  public static PinEntryViewModel_Factory create(
      Provider<PinKeyDerivation> pinKeyDerivationProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<SelfDestructManager> selfDestructManagerProvider,
      Provider<DatabaseHolder> databaseHolderProvider) {
    return new PinEntryViewModel_Factory(pinKeyDerivationProvider, securePreferencesProvider, selfDestructManagerProvider, databaseHolderProvider);
  }

  /**
   * Direct constructor call with no checks; the argument order matches the constructor's
   * parameters.
   */
  public static PinEntryViewModel newInstance(PinKeyDerivation pinKeyDerivation,
      SecurePreferences securePreferences, SelfDestructManager selfDestructManager,
      DatabaseHolder databaseHolder) {
    return new PinEntryViewModel(pinKeyDerivation, securePreferences, selfDestructManager, databaseHolder);
  }
}
