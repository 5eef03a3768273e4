/*
 * Holds the class-name string used as the map key for the KeyModule entry, plus a field typed as
 * the view model.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast;

public final class BroadcastChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static BroadcastChatViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.broadcast.BroadcastChatViewModel";
}
