/*
 * Registers BackupSettingsViewModel under its class key in two Dagger map multibindings. KeyModule
 * adds a true marker to a boolean map, and BindsModule adds the view model typed as ViewModel;
 * both entries use the same class key.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BackupSettingsViewModel_HiltModules {
  private BackupSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BackupSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BackupSettingsViewModel.class)
    public abstract ViewModel binds(BackupSettingsViewModel vm);
  }
}
