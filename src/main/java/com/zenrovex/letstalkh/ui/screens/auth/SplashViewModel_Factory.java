/*
 * Creates SplashViewModel from providers of SecurePreferences, PinKeyDerivation and
 * DatabaseHolder. create stores the providers, and get reads all three in constructor order and
 * passes them to newInstance. Each get therefore yields a new ViewModel, while reuse of the
 * dependencies is up to the providers.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SplashViewModel_Factory implements Factory<SplashViewModel> {
  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<PinKeyDerivation> pinKeyDerivationProvider;

  private final Provider<DatabaseHolder> databaseHolderProvider;

  /**
   * Private, so the only way to obtain a factory is create.
   */
  private SplashViewModel_Factory(Provider<SecurePreferences> securePreferencesProvider,
      Provider<PinKeyDerivation> pinKeyDerivationProvider,
      Provider<DatabaseHolder> databaseHolderProvider) {
    this.securePreferencesProvider = securePreferencesProvider;
    this.pinKeyDerivationProvider = pinKeyDerivationProvider;
    this.databaseHolderProvider = databaseHolderProvider;
  }

  @Override
  public SplashViewModel get() {
    // The order is preferences, key derivation, then database holder. The three types differ, so a
    // swapped argument fails to compile, but the order must still follow the constructor.
    return newInstance(securePreferencesProvider.get(), pinKeyDerivationProvider.get(), databaseHolderProvider.get());
  }

  public static SplashViewModel_Factory create(
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<PinKeyDerivation> pinKeyDerivationProvider,
      Provider<DatabaseHolder> databaseHolderProvider) {
    return new SplashViewModel_Factory(securePreferencesProvider, pinKeyDerivationProvider, databaseHolderProvider);
  }

  public static SplashViewModel newInstance(SecurePreferences securePreferences,
      PinKeyDerivation pinKeyDerivation, DatabaseHolder databaseHolder) {
    return new SplashViewModel(securePreferences, pinKeyDerivation, databaseHolder);
  }
}
