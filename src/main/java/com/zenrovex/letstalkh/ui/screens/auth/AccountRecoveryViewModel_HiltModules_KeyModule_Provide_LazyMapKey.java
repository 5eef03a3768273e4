package com.zenrovex.letstalkh.ui.screens.auth;

/**
 * A lazy reference used to defer the initialization of the object represented by the key.
 */
public final class AccountRecoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.auth.AccountRecoveryViewModel";

  /**
   * Typed as the view model so the class stays referenced. It is never assigned here.
   */
  static AccountRecoveryViewModel keepFieldType;
}
