/*
 * Holds the class-name string that keys the KeyModule entry, and a field typed as the view model.
 */
package com.zenrovex.letstalkh.ui.screens.call;

public final class GroupCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GroupCallViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel";
}
