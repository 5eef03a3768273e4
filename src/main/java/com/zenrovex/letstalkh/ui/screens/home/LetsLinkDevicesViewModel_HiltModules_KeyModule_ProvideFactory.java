/*
 * Wraps the KeyModule marker for LetsLinkDevicesViewModel as a Factory of Boolean. Every create()
 * call returns the same instance, and get() boxes the constant true.
 */
package com.zenrovex.letstalkh.ui.screens.home;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class LetsLinkDevicesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LetsLinkDevicesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LetsLinkDevicesViewModel_HiltModules.KeyModule.provide();
  }

  // INSTANCE is built lazily on the first create() call, and the JVM's class-initialization lock
  // keeps it to one instance across threads.
  private static final class InstanceHolder {
    static final LetsLinkDevicesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LetsLinkDevicesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
