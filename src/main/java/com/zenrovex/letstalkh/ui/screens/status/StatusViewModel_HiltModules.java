/*
 * Registers StatusViewModel in two Dagger map multibindings under a lazy class key: KeyModule adds
 * a true Boolean entry, and BindsModule adds the view model as a ViewModel entry, delegating to
 * however StatusViewModel is provided.
 */
package com.zenrovex.letstalkh.ui.screens.status;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StatusViewModel_HiltModules {
  private StatusViewModel_HiltModules() {}

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(StatusViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(StatusViewModel.class)
    public abstract ViewModel binds(StatusViewModel vm);
  }
}
