/*
 * Holds the KeyModule lazy-key string. It must stay equal to HiddenChatRecoveryViewModel's fully
 * qualified class name.
 */
package com.zenrovex.letstalkh.ui.components;

public final class HiddenChatRecoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.components.HiddenChatRecoveryViewModel";

  static HiddenChatRecoveryViewModel keepFieldType;
}
