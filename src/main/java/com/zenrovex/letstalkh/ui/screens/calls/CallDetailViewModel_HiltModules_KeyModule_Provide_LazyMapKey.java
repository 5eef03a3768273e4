/*
 * Names, as a string, the class used as the lazy key for the KeyModule map entry.
 */
package com.zenrovex.letstalkh.ui.screens.calls;

public final class CallDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.calls.CallDetailViewModel";

  static CallDetailViewModel keepFieldType;
}
