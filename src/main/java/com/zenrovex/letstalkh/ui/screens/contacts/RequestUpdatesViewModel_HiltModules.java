/*
 * Registers RequestUpdatesViewModel in two Dagger maps keyed lazily by class. BindsModule maps it
 * to the instance as a ViewModel, and KeyModule maps it to true.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RequestUpdatesViewModel_HiltModules {
  private RequestUpdatesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RequestUpdatesViewModel.class)
    public abstract ViewModel binds(RequestUpdatesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Because the value is constant, the presence of the key is the only information in this
     * entry.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RequestUpdatesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
