/*
 * Registers MigrationImportViewModel in two Dagger map multibindings keyed by its class:
 * BindsModule adds it as a ViewModel entry, and KeyModule adds a true Boolean entry.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MigrationImportViewModel_HiltModules {

    private MigrationImportViewModel_HiltModules() {}

    @dagger.Module
    public abstract static class BindsModule {
        private BindsModule() {}

        /**
         * Binds creates no new object; the map entry delegates to however MigrationImportViewModel
         * itself is provided.
         */
        @Binds
        @IntoMap
        @LazyClassKey(MigrationImportViewModel.class)
        public abstract ViewModel binds(MigrationImportViewModel vm);
    }

    @dagger.Module
    public static final class KeyModule {
        private KeyModule() {}

        @Provides
        @IntoMap
        @LazyClassKey(MigrationImportViewModel.class)
        public static boolean provide() {
            return true;
        }
    }
}
