/*
 * Registers ChatPrivacyViewModel with Dagger under a lazy class key. BindsModule maps that key to
 * the instance as a ViewModel, and KeyModule maps the same key to true.
 */
package com.zenrovex.letstalkh.ui.components;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatPrivacyViewModel_HiltModules {
  private ChatPrivacyViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatPrivacyViewModel.class)
    public abstract ViewModel binds(ChatPrivacyViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatPrivacyViewModel.class)
    public static boolean provide() {
      // The value is always true, so only the presence of this class key in the boolean map
      // carries information.
      return true;
    }
  }
}
