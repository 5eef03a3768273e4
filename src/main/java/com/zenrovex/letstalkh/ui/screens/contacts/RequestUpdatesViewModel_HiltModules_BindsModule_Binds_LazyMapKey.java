/*
 * Key name for RequestUpdatesViewModel's ViewModel map entry. It must equal the class's fully
 * qualified name.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

public final class RequestUpdatesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RequestUpdatesViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.contacts.RequestUpdatesViewModel";
}
