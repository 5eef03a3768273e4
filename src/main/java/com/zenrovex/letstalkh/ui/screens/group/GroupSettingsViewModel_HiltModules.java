/*
 * Registers GroupSettingsViewModel with Hilt through two Dagger map contributions under one lazy
 * class key: the view model as a ViewModel, and the marker true.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupSettingsViewModel_HiltModules {
  private GroupSettingsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GroupSettingsViewModel.class)
    public abstract ViewModel binds(GroupSettingsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GroupSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
