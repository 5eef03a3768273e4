/*
 * Holds the fully qualified BackupSettingsViewModel name that keys BindsModule's lazy map entry;
 * the string must match the class name exactly.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

public final class BackupSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static BackupSettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.settings.BackupSettingsViewModel";
}
