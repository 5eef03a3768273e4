/*
 * Holds the class-name key for the KeyModule entry. It must match ChatPrivacyViewModel's fully
 * qualified name.
 */
package com.zenrovex.letstalkh.ui.components;

public final class ChatPrivacyViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.components.ChatPrivacyViewModel";

  static ChatPrivacyViewModel keepFieldType;
}
