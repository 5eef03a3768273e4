/*
 * Wraps KeyModule's constant true marker as a Dagger Factory; get boxes the primitive boolean into
 * a Boolean.
 */
package com.zenrovex.letstalkh.ui.screens.home;

import dagger.internal.Factory;

public final class TrashChatsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TrashChatsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TrashChatsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built once, when create first loads this holder class, so every create call
   * returns the same factory.
   */
  private static final class InstanceHolder {
    static final TrashChatsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TrashChatsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
