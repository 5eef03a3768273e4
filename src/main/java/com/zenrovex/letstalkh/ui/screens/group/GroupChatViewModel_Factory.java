/*
 * Builds GroupChatViewModel instances for Dagger from six providers: saved state handle, group
 * repository, chat repository, database holder, secure preferences and the TalkAndFlipEngine.
 * create() captures the providers once. Every get() then asks each provider for one value, in
 * constructor order, and passes the six to newInstance, which calls the constructor. Each get()
 * yields a new view model, and because the providers are queried on every call, the dependencies
 * are whatever each provider returns at that moment.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.media.TalkAndFlipEngine;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupChatViewModel_Factory implements Factory<GroupChatViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<DatabaseHolder> databaseHolderProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<TalkAndFlipEngine> talkAndFlipEngineProvider;

  /**
   * Private, so create() is the only way to obtain a factory.
   */
  private GroupChatViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<DatabaseHolder> databaseHolderProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<TalkAndFlipEngine> talkAndFlipEngineProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.databaseHolderProvider = databaseHolderProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.talkAndFlipEngineProvider = talkAndFlipEngineProvider;
  }

  @Override
  public GroupChatViewModel get() {
    // Providers are read left to right, so one that throws stops the build before later providers
    // are consulted, and no view model is created.
    return newInstance(savedStateHandleProvider.get(), groupRepositoryProvider.get(), chatRepositoryProvider.get(), databaseHolderProvider.get(), securePreferencesProvider.get(), talkAndFlipEngineProvider.get());
  }

  public static GroupChatViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<DatabaseHolder> databaseHolderProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<TalkAndFlipEngine> talkAndFlipEngineProvider) {
    return new GroupChatViewModel_Factory(savedStateHandleProvider, groupRepositoryProvider, chatRepositoryProvider, databaseHolderProvider, securePreferencesProvider, talkAndFlipEngineProvider);
  }

  /**
   * Direct path for callers holding all six dependencies, with no provider or Dagger lookup
   * involved.
   */
  public static GroupChatViewModel newInstance(SavedStateHandle savedStateHandle,
      GroupRepository groupRepository, ChatRepository chatRepository, DatabaseHolder databaseHolder,
      SecurePreferences securePreferences, TalkAndFlipEngine talkAndFlipEngine) {
    return new GroupChatViewModel(savedStateHandle, groupRepository, chatRepository, databaseHolder, securePreferences, talkAndFlipEngine);
  }
}
