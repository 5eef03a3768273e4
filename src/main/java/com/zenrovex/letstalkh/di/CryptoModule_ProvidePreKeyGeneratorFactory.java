/*
 * Builds a PreKeyGenerator from three provided inputs: the sodium library, the key store manager
 * and the database holder. The factory keeps only providers, not values. Each get() pulls fresh
 * values from all three and hands them to CryptoModule.INSTANCE, and create() returns a new
 * factory per call.
 */
package com.zenrovex.letstalkh.di;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator;
import com.zenrovex.letstalkh.security.KeyStoreManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvidePreKeyGeneratorFactory implements Factory<PreKeyGenerator> {
  private final Provider<LazySodiumAndroid> lazySodiumProvider;
  private final Provider<KeyStoreManager> keyStoreManagerProvider;
  private final Provider<DatabaseHolder> databaseHolderProvider;

  private CryptoModule_ProvidePreKeyGeneratorFactory(Provider<LazySodiumAndroid> lazySodiumProvider, Provider<KeyStoreManager> keyStoreManagerProvider, Provider<DatabaseHolder> databaseHolderProvider) {
    this.lazySodiumProvider = lazySodiumProvider;
    this.keyStoreManagerProvider = keyStoreManagerProvider;
    this.databaseHolderProvider = databaseHolderProvider;
  }

  @Override
  public PreKeyGenerator get() {
    // The three providers are read in this order before the module method runs. A failure in an
    // earlier one means the later ones are never asked.
    return providePreKeyGenerator(lazySodiumProvider.get(), keyStoreManagerProvider.get(), databaseHolderProvider.get());
  }

  public static CryptoModule_ProvidePreKeyGeneratorFactory create(Provider<LazySodiumAndroid> lazySodiumProvider, Provider<KeyStoreManager> keyStoreManagerProvider, Provider<DatabaseHolder> databaseHolderProvider) {
    return new CryptoModule_ProvidePreKeyGeneratorFactory(lazySodiumProvider, keyStoreManagerProvider, databaseHolderProvider);
  }

  public static PreKeyGenerator providePreKeyGenerator(LazySodiumAndroid lazySodium, KeyStoreManager keyStoreManager, DatabaseHolder databaseHolder) {
    // Callers that already hold the three objects can build a generator here without a factory. A
    // null module result throws instead of being returned.
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.providePreKeyGenerator(lazySodium, keyStoreManager, databaseHolder));
  }
}
