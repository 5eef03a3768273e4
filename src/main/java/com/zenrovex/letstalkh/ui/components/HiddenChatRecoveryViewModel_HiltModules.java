/*
 * Registers HiddenChatRecoveryViewModel with Dagger under a lazy class key. BindsModule maps that
 * key to the instance as a ViewModel, and KeyModule maps the same key to true.
 */
package com.zenrovex.letstalkh.ui.components;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HiddenChatRecoveryViewModel_HiltModules {
  private HiddenChatRecoveryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HiddenChatRecoveryViewModel.class)
    public abstract ViewModel binds(HiddenChatRecoveryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HiddenChatRecoveryViewModel.class)
    public static boolean provide() {
      // The value is always true, so only whether this class key appears in the boolean map
      // carries information.
      return true;
    }
  }
}
