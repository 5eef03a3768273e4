/*
 * Supplies KeyModule's map value as a Dagger factory. get() and provide() return the true from
 * KeyModule.provide(), and create() reuses one instance.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast;

import dagger.internal.Factory;

public final class NewBroadcastViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NewBroadcastViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NewBroadcastViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * This single instance is built lazily, on first access to the holder class.
     */
    static final NewBroadcastViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NewBroadcastViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
