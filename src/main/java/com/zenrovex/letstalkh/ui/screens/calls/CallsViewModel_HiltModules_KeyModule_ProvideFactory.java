/*
 * Supplies the Boolean for KeyModule's map entry: get calls provide, which forwards to
 * KeyModule.provide() and so is always true. create returns a single instance held lazily in
 * InstanceHolder.
 */
package com.zenrovex.letstalkh.ui.screens.calls;

import dagger.internal.Factory;

public final class CallsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CallsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
