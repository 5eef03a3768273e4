/*
 * Supplies KeyStoreManager objects from CryptoModule.INSTANCE. The factory takes no inputs, so
 * create() hands every caller one shared factory, and each get() asks the module again rather than
 * keeping a result.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.security.KeyStoreManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CryptoModule_ProvideKeyStoreManagerFactory implements Factory<KeyStoreManager> {
  @Override
  public KeyStoreManager get() {
    return provideKeyStoreManager();
  }

  public static CryptoModule_ProvideKeyStoreManagerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static KeyStoreManager provideKeyStoreManager() {
    // A null from the module fails here instead of reaching the caller.
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideKeyStoreManager());
  }

  private static final class InstanceHolder {
    static final CryptoModule_ProvideKeyStoreManagerFactory INSTANCE = new CryptoModule_ProvideKeyStoreManagerFactory();
  }
}
