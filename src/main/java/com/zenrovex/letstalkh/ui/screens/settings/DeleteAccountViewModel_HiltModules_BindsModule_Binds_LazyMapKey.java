/*
 * Holds the fully qualified DeleteAccountViewModel name that keys BindsModule's lazy map entry;
 * the string must match the class name exactly.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

public final class DeleteAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DeleteAccountViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.settings.DeleteAccountViewModel";
}
