/*
 * Wraps SetBioViewModel_HiltModules.KeyModule.provide as a Factory of Boolean, shared through a
 * single instance that is created when InstanceHolder is first loaded.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import dagger.internal.Factory;

public final class SetBioViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SetBioViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns the same object; the factory keeps no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SetBioViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SetBioViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SetBioViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
