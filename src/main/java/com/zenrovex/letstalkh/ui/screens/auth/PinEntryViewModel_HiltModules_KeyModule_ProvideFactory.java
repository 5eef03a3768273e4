/*
 * Serves KeyModule's true flag for PinEntryViewModel, boxed to Boolean by get() and as a primitive
 * from provide().
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import dagger.internal.Factory;

public final class PinEntryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PinEntryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PinEntryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: the one stateless factory is built when create() first loads this class.
   */
  private static final class InstanceHolder {
    static final PinEntryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PinEntryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
