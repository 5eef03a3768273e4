package com.zenrovex.letstalkh.ui.screens.auth;

/**
 * A lazy reference used to defer the initialization of the object represented by the key.
 */
public final class PinEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal PinEntryViewModel's fully qualified name, or lookups miss.
   */
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.auth.PinEntryViewModel";

  static PinEntryViewModel keepFieldType;
}
