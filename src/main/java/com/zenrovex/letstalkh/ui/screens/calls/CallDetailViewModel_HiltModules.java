/*
 * Registers CallDetailViewModel in two Dagger map multibindings, both keyed lazily by its class.
 * BindsModule maps that key to the view model itself as a ViewModel, and KeyModule maps the same
 * key to true.
 */
package com.zenrovex.letstalkh.ui.screens.calls;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallDetailViewModel_HiltModules {
  private CallDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallDetailViewModel.class)
    public abstract ViewModel binds(CallDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
