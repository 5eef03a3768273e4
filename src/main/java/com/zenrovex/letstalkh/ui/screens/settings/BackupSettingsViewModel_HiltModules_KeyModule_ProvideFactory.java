/*
 * Wraps KeyModule's constant true marker for BackupSettingsViewModel as a Dagger Factory; get
 * boxes the boolean into a Boolean.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import dagger.internal.Factory;

public final class BackupSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BackupSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BackupSettingsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built once, when create first loads this holder, so every create call returns the
   * same factory.
   */
  private static final class InstanceHolder {
    static final BackupSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BackupSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
