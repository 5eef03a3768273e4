package com.zenrovex.letstalkh.ui.screens.auth;

/**
 * Holds the class key of SetBioViewModel as a string for @LazyClassKey.
 */
public final class SetBioViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal SetBioViewModel's fully qualified name; update it if the class moves.
   */
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.auth.SetBioViewModel";

  static SetBioViewModel keepFieldType;
}
