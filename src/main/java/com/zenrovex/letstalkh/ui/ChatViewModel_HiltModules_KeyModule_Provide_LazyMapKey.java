/*
 * Holds the ChatViewModel class-name string used as the lazy key for the KeyModule boolean entry.
 */
package com.zenrovex.letstalkh.ui;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.ChatViewModel";

  static ChatViewModel keepFieldType;
}
