/*
 * Holds the fully qualified DataMigrationViewModel name that keys BindsModule's lazy map entry;
 * the string must match the class name exactly.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

public final class DataMigrationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DataMigrationViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.settings.DataMigrationViewModel";
}
