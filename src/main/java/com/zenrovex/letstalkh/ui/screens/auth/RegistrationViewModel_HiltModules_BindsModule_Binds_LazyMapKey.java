package com.zenrovex.letstalkh.ui.screens.auth;

/**
 * Holds the class key of RegistrationViewModel as a string for @LazyClassKey.
 */
public final class RegistrationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal RegistrationViewModel's fully qualified name; update it if the class moves.
   */
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel";

  static RegistrationViewModel keepFieldType;
}
