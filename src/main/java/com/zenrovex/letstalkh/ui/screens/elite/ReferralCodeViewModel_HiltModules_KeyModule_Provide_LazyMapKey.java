/*
 * Names ReferralCodeViewModel for the lazy map key of KeyModule's entry, so the string must equal
 * its full class name.
 */
package com.zenrovex.letstalkh.ui.screens.elite;

public final class ReferralCodeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.elite.ReferralCodeViewModel";

  @SuppressWarnings("unused")
  static ReferralCodeViewModel keepFieldType;
}
