/*
 * Builds a SenderKeyDistribution from the LazySodiumAndroid instance its provider yields, through
 * CryptoModule.INSTANCE. The factory holds no built object. Every get() fetches the sodium
 * instance again and asks the module again, and each create() call returns a new factory wrapping
 * the given provider.
 */
package com.zenrovex.letstalkh.di;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvideSenderKeyDistributionFactory implements Factory<SenderKeyDistribution> {
  private final Provider<LazySodiumAndroid> lazySodiumProvider;

  private CryptoModule_ProvideSenderKeyDistributionFactory(Provider<LazySodiumAndroid> lazySodiumProvider) {
    this.lazySodiumProvider = lazySodiumProvider;
  }

  @Override
  public SenderKeyDistribution get() {
    return provideSenderKeyDistribution(lazySodiumProvider.get());
  }

  public static CryptoModule_ProvideSenderKeyDistributionFactory create(Provider<LazySodiumAndroid> lazySodiumProvider) {
    return new CryptoModule_ProvideSenderKeyDistributionFactory(lazySodiumProvider);
  }

  public static SenderKeyDistribution provideSenderKeyDistribution(LazySodiumAndroid lazySodium) {
    // Usable without a factory when a sodium instance is already at hand. A null result throws.
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideSenderKeyDistribution(lazySodium));
  }
}
