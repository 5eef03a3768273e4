/*
 * Hands out KeyModule's true flag for GlobalCallViewModel, boxed to Boolean by get() or as a
 * primitive from the static provide().
 */
package com.zenrovex.letstalkh.ui.navigation;

import dagger.internal.Factory;

public final class GlobalCallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GlobalCallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GlobalCallViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class builds the single stateless factory only when create() first loads it.
   */
  private static final class InstanceHolder {
    static final GlobalCallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GlobalCallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
