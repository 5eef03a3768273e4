/*
 * Serves KeyModule's true flag for DisplayPictureViewModel, boxed to Boolean by get() and as a
 * primitive from the static provide().
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import dagger.internal.Factory;

public final class DisplayPictureViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DisplayPictureViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DisplayPictureViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: the single stateless factory is built only when create() first loads this class.
   */
  private static final class InstanceHolder {
    static final DisplayPictureViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DisplayPictureViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
