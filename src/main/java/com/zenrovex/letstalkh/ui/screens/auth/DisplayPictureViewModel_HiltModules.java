/*
 * Registers DisplayPictureViewModel under its class key twice: BindsModule maps the key to the
 * view model as a ViewModel, and KeyModule maps the same key to true, so the key shows up in both
 * maps.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DisplayPictureViewModel_HiltModules {
  private DisplayPictureViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DisplayPictureViewModel.class)
    public abstract ViewModel binds(DisplayPictureViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DisplayPictureViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
