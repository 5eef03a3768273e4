/*
 * Dagger factory for KeyModule's boolean entry: create() returns one shared instance, and get()
 * boxes the true from KeyModule.provide().
 */
package com.zenrovex.letstalkh.ui.screens.elite;

import dagger.internal.Factory;

public final class ReferralCodeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ReferralCodeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ReferralCodeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder once, on the first create() call, so the single instance needs
   * no locking.
   */
  private static final class InstanceHolder {
    static final ReferralCodeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ReferralCodeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
