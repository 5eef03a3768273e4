/*
 * Class name keying KeyModule's AddMembersViewModel marker. The static field typed as the view
 * model keeps a reference to that class.
 */
package com.zenrovex.letstalkh.ui.screens.group;

public final class AddMembersViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.group.AddMembersViewModel";

  @SuppressWarnings("unused")
  static AddMembersViewModel keepFieldType;
}
