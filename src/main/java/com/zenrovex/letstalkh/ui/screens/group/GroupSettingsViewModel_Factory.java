/*
 * Builds GroupSettingsViewModel instances for Dagger. create() keeps providers for the saved state
 * handle, group repository and secure preferences. Each get() takes one value from each and calls
 * newInstance, which invokes the constructor, so each call returns a new view model.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupSettingsViewModel_Factory implements Factory<GroupSettingsViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<GroupRepository> repositoryProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private GroupSettingsViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<GroupRepository> repositoryProvider,
      Provider<SecurePreferences> preferencesProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public GroupSettingsViewModel get() {
    // Argument order matches the constructor: handle, repository, preferences. The providers are
    // consulted on every call, not cached here.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), preferencesProvider.get());
  }

  public static GroupSettingsViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<GroupRepository> repositoryProvider,
      Provider<SecurePreferences> preferencesProvider) {
    return new GroupSettingsViewModel_Factory(savedStateHandleProvider, repositoryProvider, preferencesProvider);
  }

  /**
   * Skips the providers for callers that already have all three dependencies.
   */
  public static GroupSettingsViewModel newInstance(SavedStateHandle savedStateHandle,
      GroupRepository repository, SecurePreferences preferences) {
    return new GroupSettingsViewModel(savedStateHandle, repository, preferences);
  }
}
