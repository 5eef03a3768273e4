/*
 * One shared, stateless factory that yields KeyModule's true flag for QrDisplayViewModel, boxed to
 * Boolean in get.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import dagger.internal.Factory;

public final class QrDisplayViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static QrDisplayViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return QrDisplayViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The instance is built lazily on the first call to create, and only once, under class
   * initialization rules.
   */
  private static final class InstanceHolder {
    static final QrDisplayViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new QrDisplayViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
