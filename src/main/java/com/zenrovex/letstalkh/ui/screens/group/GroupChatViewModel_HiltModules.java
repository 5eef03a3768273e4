/*
 * Registers GroupChatViewModel with Hilt as two Dagger map entries sharing its lazy class key: the
 * view model itself under the ViewModel type, and a true marker.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupChatViewModel_HiltModules {
  private GroupChatViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GroupChatViewModel.class)
    public abstract ViewModel binds(GroupChatViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GroupChatViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
