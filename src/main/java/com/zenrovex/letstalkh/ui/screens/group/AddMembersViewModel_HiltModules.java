/*
 * Registers AddMembersViewModel with Hilt by putting two Dagger map entries under one lazy class
 * key: the view model bound as a ViewModel, and the marker value true.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AddMembersViewModel_HiltModules {
  private AddMembersViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AddMembersViewModel.class)
    public abstract ViewModel binds(AddMembersViewModel vm);
  }

  @Module
  public static final class KeyModule {
    /**
     * Only a static method lives here, so Dagger calls it without creating the module.
     */
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AddMembersViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
