/*
 * Registers GlobalCallViewModel under its class key in two maps: BindsModule adds the view model
 * itself as a ViewModel, and KeyModule adds a true flag under the same key, so the key set lists
 * it.
 */
package com.zenrovex.letstalkh.ui.navigation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GlobalCallViewModel_HiltModules {
  private GlobalCallViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GlobalCallViewModel.class)
    public abstract ViewModel binds(GlobalCallViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GlobalCallViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
