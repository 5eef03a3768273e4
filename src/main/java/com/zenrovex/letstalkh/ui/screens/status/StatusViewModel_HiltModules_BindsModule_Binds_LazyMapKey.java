/*
 * Keeps the BindsModule map key as a string equal to StatusViewModel's fully qualified name.
 */
package com.zenrovex.letstalkh.ui.screens.status;

public final class StatusViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
    public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.status.StatusViewModel";

    static StatusViewModel keepFieldType;
}
