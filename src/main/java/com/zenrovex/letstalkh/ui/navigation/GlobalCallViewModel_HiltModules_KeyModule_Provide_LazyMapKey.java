package com.zenrovex.letstalkh.ui.navigation;

/**
 * A lazy reference used to defer the initialization of the object represented by the key.
 */
public final class GlobalCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match GlobalCallViewModel's fully qualified name. Moving the class means updating this.
   */
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.navigation.GlobalCallViewModel";

  static GlobalCallViewModel keepFieldType;
}
