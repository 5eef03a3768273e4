/*
 * Registers NewGroupViewModel in two class-keyed maps. BindsModule maps the class to the injected
 * instance, seen as a ViewModel, and KeyModule adds a marker entry for the same class.
 */
package com.zenrovex.letstalkh.ui.screens.group;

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
public final class NewGroupViewModel_HiltModules {
  private NewGroupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NewGroupViewModel.class)
    public abstract ViewModel binds(NewGroupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NewGroupViewModel.class)
    @SuppressWarnings("unchecked")
    public static boolean provide() {
      // The value is always true, so only the presence of this class key tells a reader of the map
      // anything.
      return true;
    }
  }
}
