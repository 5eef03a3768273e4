/*
 * Exposes KeyModule's constant true for ChatPrivacyViewModel as a Factory of Boolean. One shared
 * instance is returned by create.
 */
package com.zenrovex.letstalkh.ui.components;

import dagger.internal.Factory;

public final class ChatPrivacyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatPrivacyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatPrivacyViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Created once, when create first touches InstanceHolder. JVM class initialisation makes this
     * lazy setup thread-safe.
     */
    static final ChatPrivacyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatPrivacyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
