/*
 * Names, as a string, the class used as the lazy key for the BindsModule entry.
 */
package com.zenrovex.letstalkh.ui.screens.calls;

public final class CallsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel";

  static CallsViewModel keepFieldType;
}
