/*
 * Supplies the constant true from KeyModule.provide for the StatusViewModel Boolean map entry.
 */
package com.zenrovex.letstalkh.ui.screens.status;

import dagger.internal.Factory;

public final class StatusViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StatusViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StatusViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built once, when create first touches this holder, and all callers share it.
   */
  private static final class InstanceHolder {
    static final StatusViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StatusViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
