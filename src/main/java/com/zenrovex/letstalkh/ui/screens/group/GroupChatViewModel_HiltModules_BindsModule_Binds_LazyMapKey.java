/*
 * String key standing for GroupChatViewModel in BindsModule's lazy map entry; it must equal the
 * class's full name.
 */
package com.zenrovex.letstalkh.ui.screens.group;

public final class GroupChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.group.GroupChatViewModel";

  @SuppressWarnings("unused")
  static GroupChatViewModel keepFieldType;
}
