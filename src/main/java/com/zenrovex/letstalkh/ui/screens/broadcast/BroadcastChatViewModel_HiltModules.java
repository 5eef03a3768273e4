/*
 * Declares two Dagger modules that register BroadcastChatViewModel in maps keyed by its class.
 * BindsModule puts the instance in the map as a ViewModel. KeyModule puts true under the same key.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BroadcastChatViewModel_HiltModules {
  /**
   * The outer class and both modules have private constructors, so they only hold declarations and
   * are never instantiated.
   */
  private BroadcastChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BroadcastChatViewModel.class)
    public abstract ViewModel binds(BroadcastChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BroadcastChatViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
