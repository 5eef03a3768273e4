/*
 * Produces a SenderKeyProtocol by passing the provided LazySodiumAndroid to CryptoModule.INSTANCE.
 * Nothing is cached in the factory. Each get() reads the sodium provider and calls the module
 * anew, and create() wraps the provider in a fresh factory per call.
 */
package com.zenrovex.letstalkh.di;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvideSenderKeyProtocolFactory implements Factory<SenderKeyProtocol> {
  private final Provider<LazySodiumAndroid> lazySodiumProvider;

  private CryptoModule_ProvideSenderKeyProtocolFactory(Provider<LazySodiumAndroid> lazySodiumProvider) {
    this.lazySodiumProvider = lazySodiumProvider;
  }

  @Override
  public SenderKeyProtocol get() {
    return provideSenderKeyProtocol(lazySodiumProvider.get());
  }

  public static CryptoModule_ProvideSenderKeyProtocolFactory create(Provider<LazySodiumAndroid> lazySodiumProvider) {
    return new CryptoModule_ProvideSenderKeyProtocolFactory(lazySodiumProvider);
  }

  public static SenderKeyProtocol provideSenderKeyProtocol(LazySodiumAndroid lazySodium) {
    // A null from the module raises an exception here instead of being handed on.
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideSenderKeyProtocol(lazySodium));
  }
}
