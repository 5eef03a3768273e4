/*
 * Builds a PinKeyDerivation by taking a SecurePreferences and a KeyStoreManager from their
 * providers and passing both to CryptoModule.INSTANCE. Unlike the input-free factories, create()
 * makes a new factory on each call. get() asks both providers every time, so whether callers share
 * those inputs depends on how the providers are bound.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.security.KeyStoreManager;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvidePinKeyDerivationFactory implements Factory<PinKeyDerivation> {
  private final Provider<SecurePreferences> securePreferencesProvider;
  private final Provider<KeyStoreManager> keyStoreManagerProvider;

  private CryptoModule_ProvidePinKeyDerivationFactory(Provider<SecurePreferences> securePreferencesProvider, Provider<KeyStoreManager> keyStoreManagerProvider) {
    this.securePreferencesProvider = securePreferencesProvider;
    this.keyStoreManagerProvider = keyStoreManagerProvider;
  }

  @Override
  public PinKeyDerivation get() {
    // Providers are read in parameter order, preferences first, then the key store. An exception
    // from either stops the build before the module runs.
    return providePinKeyDerivation(securePreferencesProvider.get(), keyStoreManagerProvider.get());
  }

  public static CryptoModule_ProvidePinKeyDerivationFactory create(Provider<SecurePreferences> securePreferencesProvider, Provider<KeyStoreManager> keyStoreManagerProvider) {
    return new CryptoModule_ProvidePinKeyDerivationFactory(securePreferencesProvider, keyStoreManagerProvider);
  }

  public static PinKeyDerivation providePinKeyDerivation(SecurePreferences securePreferences, KeyStoreManager keyStoreManager) {
    // checkNotNullFromProvides turns a null module result into an exception at this point.
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.providePinKeyDerivation(securePreferences, keyStoreManager));
  }
}
