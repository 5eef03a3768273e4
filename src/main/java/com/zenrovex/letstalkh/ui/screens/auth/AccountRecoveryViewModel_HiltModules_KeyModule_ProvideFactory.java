/*
 * Serves KeyModule's true flag for AccountRecoveryViewModel, boxed to Boolean by get() and as a
 * primitive from the static provide().
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import dagger.internal.Factory;

public final class AccountRecoveryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AccountRecoveryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AccountRecoveryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: the one stateless factory is built when create() first loads this class.
   */
  private static final class InstanceHolder {
    static final AccountRecoveryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AccountRecoveryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
