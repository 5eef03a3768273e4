/*
 * Registers GroupInfoViewModel with Hilt: BindsModule maps the class key to the view model typed
 * as ViewModel, and KeyModule maps the same key to true.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupInfoViewModel_HiltModules {
  private GroupInfoViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GroupInfoViewModel.class)
    public abstract ViewModel binds(GroupInfoViewModel vm);
  }

  @Module
  public static final class KeyModule {
    /**
     * Not instantiable, because Dagger calls the static provide() directly.
     */
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GroupInfoViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
