/*
 * Keeps the BindsModule map key as a string equal to SettingsViewModel's fully qualified name.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
    public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.settings.SettingsViewModel";

    static SettingsViewModel keepFieldType;
}
