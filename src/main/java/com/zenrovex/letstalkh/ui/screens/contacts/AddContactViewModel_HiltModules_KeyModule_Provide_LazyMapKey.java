/*
 * Key name for AddContactViewModel's flag entry. It must equal the class's fully qualified name.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

public final class AddContactViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AddContactViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.contacts.AddContactViewModel";
}
