/*
 * Produces an X3DHKeyAgreement from the provided LazySodiumAndroid through CryptoModule.INSTANCE.
 * The factory keeps only the provider. Every get() reads it and calls the module again, and
 * create() builds a new factory on each call.
 */
package com.zenrovex.letstalkh.di;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvideX3DHKeyAgreementFactory implements Factory<X3DHKeyAgreement> {
  private final Provider<LazySodiumAndroid> lazySodiumProvider;

  private CryptoModule_ProvideX3DHKeyAgreementFactory(Provider<LazySodiumAndroid> lazySodiumProvider) {
    this.lazySodiumProvider = lazySodiumProvider;
  }

  @Override
  public X3DHKeyAgreement get() {
    return provideX3DHKeyAgreement(lazySodiumProvider.get());
  }

  public static CryptoModule_ProvideX3DHKeyAgreementFactory create(Provider<LazySodiumAndroid> lazySodiumProvider) {
    return new CryptoModule_ProvideX3DHKeyAgreementFactory(lazySodiumProvider);
  }

  public static X3DHKeyAgreement provideX3DHKeyAgreement(LazySodiumAndroid lazySodium) {
    // Callers holding a sodium instance can use this directly. A null module result throws.
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideX3DHKeyAgreement(lazySodium));
  }
}
