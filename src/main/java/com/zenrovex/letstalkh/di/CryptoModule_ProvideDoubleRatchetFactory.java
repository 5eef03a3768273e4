/*
 * Supplies DoubleRatchet by handing the LazySodiumAndroid instance from its provider to
 * CryptoModule's provideDoubleRatchet and null-checking the result.
 */
package com.zenrovex.letstalkh.di;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvideDoubleRatchetFactory implements Factory<DoubleRatchet> {
  private final Provider<LazySodiumAndroid> lazySodiumProvider;

  private CryptoModule_ProvideDoubleRatchetFactory(Provider<LazySodiumAndroid> lazySodiumProvider) {
    this.lazySodiumProvider = lazySodiumProvider;
  }

  /**
   * Each call asks the provider for LazySodiumAndroid again and invokes the module method again;
   * this factory keeps no ratchet between calls.
   */
  @Override
  public DoubleRatchet get() {
    return provideDoubleRatchet(lazySodiumProvider.get());
  }

  public static CryptoModule_ProvideDoubleRatchetFactory create(Provider<LazySodiumAndroid> lazySodiumProvider) {
    return new CryptoModule_ProvideDoubleRatchetFactory(lazySodiumProvider);
  }

  public static DoubleRatchet provideDoubleRatchet(LazySodiumAndroid lazySodium) {
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideDoubleRatchet(lazySodium));
  }
}
