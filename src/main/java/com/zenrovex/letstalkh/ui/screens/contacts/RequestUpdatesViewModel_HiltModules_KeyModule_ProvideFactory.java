/*
 * Stateless Dagger factory for RequestUpdatesViewModel's true flag. create hands out one shared
 * instance.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import dagger.internal.Factory;

public final class RequestUpdatesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  /**
   * Autoboxing turns the primitive from provide into a Boolean, as the Factory type requires.
   */
  @Override
  public Boolean get() {
    return provide();
  }

  public static RequestUpdatesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RequestUpdatesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RequestUpdatesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RequestUpdatesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
