/*
 * Holds the lazy map key for AddContactViewModel. The string must equal that class's fully
 * qualified name.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

public final class AddContactViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AddContactViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.contacts.AddContactViewModel";
}
