/*
 * Holds the class-name string that keys the KeyModule entry, and a field typed as the view model.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast;

public final class NewBroadcastViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NewBroadcastViewModel keepFieldType;

  public static String lazyClassKeyName =
    "com.zenrovex.letstalkh.ui.screens.broadcast.NewBroadcastViewModel";
}
