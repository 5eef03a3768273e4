/*
 * Registers FutureMessageViewModel in two class-keyed maps. BindsModule exposes the injected
 * instance as a ViewModel under its class, and KeyModule adds a marker entry under the same class.
 */
package com.zenrovex.letstalkh.ui.screens.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class FutureMessageViewModel_HiltModules {
  private FutureMessageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FutureMessageViewModel.class)
    public abstract ViewModel binds(FutureMessageViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FutureMessageViewModel.class)
    @SuppressWarnings("unchecked")
    public static boolean provide() {
      // Always true, so a reader of this map learns only from which class keys are present.
      return true;
    }
  }
}
