/*
 * Supplies the constant true from KeyModule.provide for the MigrationImportViewModel Boolean map
 * entry, through one shared factory instance.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import dagger.internal.Factory;

public final class MigrationImportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
    @Override
    public Boolean get() {
        return provide();
    }

    public static MigrationImportViewModel_HiltModules_KeyModule_ProvideFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean provide() {
        return MigrationImportViewModel_HiltModules.KeyModule.provide();
    }

    /**
     * The holder class is initialized only when create first touches it, and the JVM does that
     * once, so every caller shares INSTANCE.
     */
    private static final class InstanceHolder {
        static final MigrationImportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MigrationImportViewModel_HiltModules_KeyModule_ProvideFactory();
    }
}
