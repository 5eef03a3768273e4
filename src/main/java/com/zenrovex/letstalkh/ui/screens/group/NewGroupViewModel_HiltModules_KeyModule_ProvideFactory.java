/*
 * Supplies the KeyModule marker value as a Factory of Boolean. create() hands out one shared
 * instance, and get() boxes the true returned by KeyModule.provide().
 */
package com.zenrovex.letstalkh.ui.screens.group;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NewGroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NewGroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NewGroupViewModel_HiltModules.KeyModule.provide();
  }

  // Holder idiom: INSTANCE is built on the first create() call, and JVM class initialization makes
  // that single construction thread-safe.
  private static final class InstanceHolder {
    static final NewGroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NewGroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
