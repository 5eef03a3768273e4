/*
 * Makes QrDisplayViewModel available by class key through two Dagger map contributions: the
 * instance upcast to ViewModel, and a constant true flag.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class QrDisplayViewModel_HiltModules {
  private QrDisplayViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * A binding alias: the map value is whatever instance Dagger builds for the parameter type.
     */
    @Binds
    @IntoMap
    @LazyClassKey(QrDisplayViewModel.class)
    public abstract ViewModel binds(QrDisplayViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(QrDisplayViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
