/*
 * Full class name of GroupInfoViewModel used as KeyModule's lazy map key, paired with a field of
 * that type.
 */
package com.zenrovex.letstalkh.ui.screens.group;

public final class GroupInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.group.GroupInfoViewModel";

  @SuppressWarnings("unused")
  static GroupInfoViewModel keepFieldType;
}
