/*
 * Registers PinEntryViewModel under its class key twice: BindsModule maps the key to the view
 * model as a ViewModel, and KeyModule maps the same key to true, so the key is listed in both
 * maps.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PinEntryViewModel_HiltModules {
  private PinEntryViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PinEntryViewModel.class)
    public abstract ViewModel binds(PinEntryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PinEntryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
