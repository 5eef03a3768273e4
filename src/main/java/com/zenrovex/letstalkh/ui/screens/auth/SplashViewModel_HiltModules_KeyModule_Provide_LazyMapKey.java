package com.zenrovex.letstalkh.ui.screens.auth;

/**
 * Holds the class key of SplashViewModel as a string for @LazyClassKey.
 */
public final class SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal SplashViewModel's fully qualified name; update it if the class moves.
   */
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.auth.SplashViewModel";

  static SplashViewModel keepFieldType;
}
