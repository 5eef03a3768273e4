/*
 * Holds the fully qualified TrashChatsViewModel name that keys BindsModule's lazy map entry; the
 * string must match the class name exactly.
 */
package com.zenrovex.letstalkh.ui.screens.home;

public final class TrashChatsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TrashChatsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.home.TrashChatsViewModel";
}
