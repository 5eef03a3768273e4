/*
 * Builds BackgroundSessionInitializer from providers of SecurePreferences, PinKeyDerivation,
 * DatabaseHolder and SelfDestructManager. create keeps the four providers, and get resolves them
 * in constructor order and forwards them to newInstance. Unlike SelfDestructManager_Factory, every
 * dependency here is resolved eagerly, including SelfDestructManager.
 */
package com.zenrovex.letstalkh.service;

import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;
import com.zenrovex.letstalkh.security.SelfDestructManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackgroundSessionInitializer_Factory implements Factory<BackgroundSessionInitializer> {
  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<PinKeyDerivation> keysProvider;

  private final Provider<DatabaseHolder> databaseProvider;

  private final Provider<SelfDestructManager> selfDestructProvider;

  private BackgroundSessionInitializer_Factory(Provider<SecurePreferences> preferencesProvider,
      Provider<PinKeyDerivation> keysProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<SelfDestructManager> selfDestructProvider) {
    this.preferencesProvider = preferencesProvider;
    this.keysProvider = keysProvider;
    this.databaseProvider = databaseProvider;
    this.selfDestructProvider = selfDestructProvider;
  }

  @Override
  public BackgroundSessionInitializer get() {
    // A new initializer is created on each call. All four dependencies are resolved before
    // construction, so a failure in any provider stops the initializer from being built.
    return newInstance(preferencesProvider.get(), keysProvider.get(), databaseProvider.get(), selfDestructProvider.get());
  }

  public static BackgroundSessionInitializer_Factory create(
      Provider<SecurePreferences> preferencesProvider, Provider<PinKeyDerivation> keysProvider,
      Provider<DatabaseHolder> databaseProvider,
      Provider<SelfDestructManager> selfDestructProvider) {
    return new BackgroundSessionInitializer_Factory(preferencesProvider, keysProvider, databaseProvider, selfDestructProvider);
  }

  /**
   * Parameters follow the constructor order: preferences, keys, database, selfDestruct.
   */
  public static BackgroundSessionInitializer newInstance(SecurePreferences preferences,
      PinKeyDerivation keys, DatabaseHolder database, SelfDestructManager selfDestruct) {
    return new BackgroundSessionInitializer(preferences, keys, database, selfDestruct);
  }
}
