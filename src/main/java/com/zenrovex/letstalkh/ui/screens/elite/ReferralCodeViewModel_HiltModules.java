/*
 * Registers ReferralCodeViewModel with Hilt through two Dagger map entries under the same lazy
 * class key. BindsModule adds the view model as a ViewModel, and KeyModule adds the value true.
 */
package com.zenrovex.letstalkh.ui.screens.elite;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReferralCodeViewModel_HiltModules {
  private ReferralCodeViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    /**
     * No instance is ever needed, because the module holds only an abstract binding.
     */
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReferralCodeViewModel.class)
    public abstract ViewModel binds(ReferralCodeViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReferralCodeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
