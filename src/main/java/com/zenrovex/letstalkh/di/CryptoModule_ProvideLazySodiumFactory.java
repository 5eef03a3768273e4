/*
 * Supplies LazySodiumAndroid from CryptoModule.INSTANCE. With no inputs, one shared factory serves
 * all callers, and get() and provideLazySodium() both call the module on every use.
 */
package com.zenrovex.letstalkh.di;

import com.goterl.lazysodium.LazySodiumAndroid;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CryptoModule_ProvideLazySodiumFactory implements Factory<LazySodiumAndroid> {
  @Override
  public LazySodiumAndroid get() {
    return provideLazySodium();
  }

  public static CryptoModule_ProvideLazySodiumFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LazySodiumAndroid provideLazySodium() {
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideLazySodium());
  }

  /**
   * This class is initialized only when INSTANCE is first read, so the factory is built lazily and
   * once.
   */
  private static final class InstanceHolder {
    static final CryptoModule_ProvideLazySodiumFactory INSTANCE = new CryptoModule_ProvideLazySodiumFactory();
  }
}
