/*
 * Builds a PreKeyUploader from four provided inputs: the network API, a PreKeyGenerator, the
 * database holder and the sodium library. The generator type is itself built by CryptoModule from
 * sodium, a key store and a database holder. Creating an uploader can therefore draw on that chain
 * as well. Every get() reads all four providers anew, and create() returns a separate factory each
 * time.
 */
package com.zenrovex.letstalkh.di;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator;
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvidePreKeyUploaderFactory implements Factory<PreKeyUploader> {
  private final Provider<LetsTalkhApi> apiProvider;
  private final Provider<PreKeyGenerator> preKeyGeneratorProvider;
  private final Provider<DatabaseHolder> databaseHolderProvider;
  private final Provider<LazySodiumAndroid> lazySodiumProvider;

  private CryptoModule_ProvidePreKeyUploaderFactory(Provider<LetsTalkhApi> apiProvider, Provider<PreKeyGenerator> preKeyGeneratorProvider, Provider<DatabaseHolder> databaseHolderProvider, Provider<LazySodiumAndroid> lazySodiumProvider) {
    this.apiProvider = apiProvider;
    this.preKeyGeneratorProvider = preKeyGeneratorProvider;
    this.databaseHolderProvider = databaseHolderProvider;
    this.lazySodiumProvider = lazySodiumProvider;
  }

  @Override
  public PreKeyUploader get() {
    // Providers are read in the order api, generator, holder, sodium, the same order as the module
    // method's parameters. An exception from any of them aborts before construction.
    return providePreKeyUploader(apiProvider.get(), preKeyGeneratorProvider.get(), databaseHolderProvider.get(), lazySodiumProvider.get());
  }

  public static CryptoModule_ProvidePreKeyUploaderFactory create(Provider<LetsTalkhApi> apiProvider, Provider<PreKeyGenerator> preKeyGeneratorProvider, Provider<DatabaseHolder> databaseHolderProvider, Provider<LazySodiumAndroid> lazySodiumProvider) {
    return new CryptoModule_ProvidePreKeyUploaderFactory(apiProvider, preKeyGeneratorProvider, databaseHolderProvider, lazySodiumProvider);
  }

  public static PreKeyUploader providePreKeyUploader(LetsTalkhApi api, PreKeyGenerator preKeyGenerator, DatabaseHolder databaseHolder, LazySodiumAndroid lazySodium) {
    // The module result is checked for null, so a missing uploader fails here rather than later at
    // its first use.
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.providePreKeyUploader(api, preKeyGenerator, databaseHolder, lazySodium));
  }
}
