package com.zenrovex.letstalkh.ui.navigation;

/**
 * A lazy reference used to defer the initialization of the object represented by the key.
 */
public final class GlobalCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified class name, or the lookup fails.
   */
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel";

  static GlobalCallViewModel keepFieldType;
}
