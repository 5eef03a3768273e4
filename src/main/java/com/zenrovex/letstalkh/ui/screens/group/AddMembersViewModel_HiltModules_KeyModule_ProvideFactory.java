/*
 * Serves KeyModule's AddMembersViewModel marker to Dagger as a boxed Boolean, always true, from a
 * single shared factory.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import dagger.internal.Factory;

public final class AddMembersViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive true into the Boolean that Factory requires.
    return provide();
  }

  public static AddMembersViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AddMembersViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AddMembersViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AddMembersViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
