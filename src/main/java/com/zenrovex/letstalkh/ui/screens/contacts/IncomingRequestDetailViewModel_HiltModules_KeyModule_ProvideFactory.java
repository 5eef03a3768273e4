/*
 * Dagger factory for KeyModule's boolean entry. It is shared as one stateless instance that
 * delegates to KeyModule.provide.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import dagger.internal.Factory;

public final class IncomingRequestDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static IncomingRequestDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return IncomingRequestDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the instance is created when create first touches this class, and class
   * initialization makes that happen only once.
   */
  private static final class InstanceHolder {
    static final IncomingRequestDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new IncomingRequestDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
