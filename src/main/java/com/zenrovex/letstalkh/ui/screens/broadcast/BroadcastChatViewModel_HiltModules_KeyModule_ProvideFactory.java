/*
 * Supplies KeyModule's map value as a Dagger factory. get() and provide() both return
 * KeyModule.provide(), which is always true. create() hands back a single shared instance.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast;

import dagger.internal.Factory;

public final class BroadcastChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BroadcastChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BroadcastChatViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The instance is created when InstanceHolder is first used, which is the first create() call,
     * because of Java's class initialization rules.
     */
    static final BroadcastChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BroadcastChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
