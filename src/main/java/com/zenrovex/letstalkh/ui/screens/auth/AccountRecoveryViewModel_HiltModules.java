/*
 * Registers AccountRecoveryViewModel under its class key twice: BindsModule maps the key to the
 * view model as a ViewModel, and KeyModule maps the same key to true, so the key appears in both
 * maps.
 */
package com.zenrovex.letstalkh.ui.screens.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountRecoveryViewModel_HiltModules {
  private AccountRecoveryViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AccountRecoveryViewModel.class)
    public abstract ViewModel binds(AccountRecoveryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AccountRecoveryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
