/*
 * Names, as a string, the class used as the lazy key for the BindsModule map entry.
 */
package com.zenrovex.letstalkh.ui.screens.community;

public final class CommunityViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.community.CommunityViewModel";

  static CommunityViewModel keepFieldType;
}
