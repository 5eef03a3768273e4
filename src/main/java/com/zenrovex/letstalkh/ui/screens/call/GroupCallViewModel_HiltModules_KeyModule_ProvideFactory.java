/*
 * Supplies KeyModule's map value as a Dagger factory. get() and provide() return true, and
 * create() reuses one instance.
 */
package com.zenrovex.letstalkh.ui.screens.call;

import dagger.internal.Factory;

public final class GroupCallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupCallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupCallViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * This instance is built once, on the first create() call.
     */
    static final GroupCallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupCallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
