/*
 * Full class name keying KeyModule's GroupSettingsViewModel marker; the unused static field keeps
 * the class referenced.
 */
package com.zenrovex.letstalkh.ui.screens.group;

public final class GroupSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.group.GroupSettingsViewModel";

  @SuppressWarnings("unused")
  static GroupSettingsViewModel keepFieldType;
}
