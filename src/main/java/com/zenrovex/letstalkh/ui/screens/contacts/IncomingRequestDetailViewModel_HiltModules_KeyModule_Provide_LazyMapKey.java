/*
 * Key name for the flag entry of IncomingRequestDetailViewModel. It must equal that class's fully
 * qualified name.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

public final class IncomingRequestDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static IncomingRequestDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.contacts.IncomingRequestDetailViewModel";
}
