package com.zenrovex.letstalkh.ui.screens.auth;

/**
 * A lazy reference used to defer the initialization of the object represented by the key.
 */
public final class AccountRecoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal AccountRecoveryViewModel's fully qualified name, or keyed lookup will miss.
   */
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.auth.AccountRecoveryViewModel";

  static AccountRecoveryViewModel keepFieldType;
}
