/*
 * Declares two Dagger modules that register NewBroadcastViewModel in maps keyed by its class.
 * BindsModule maps the instance as a ViewModel, and KeyModule maps true under the same key.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NewBroadcastViewModel_HiltModules {
  /**
   * Private constructors stop anyone from instantiating these declaration holders.
   */
  private NewBroadcastViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NewBroadcastViewModel.class)
    public abstract ViewModel binds(NewBroadcastViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NewBroadcastViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
