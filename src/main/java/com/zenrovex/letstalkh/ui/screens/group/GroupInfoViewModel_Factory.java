/*
 * Builds GroupInfoViewModel instances for Dagger from five providers: saved state handle, group
 * repository, secure preferences, chat repository and group photo uploader. The factory keeps the
 * providers from create(). On each get(), it draws one value from each in constructor order and
 * passes them to newInstance, which calls the constructor. Every get() produces a separate view
 * model.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.media.GroupPhotoUploader;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupInfoViewModel_Factory implements Factory<GroupInfoViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<GroupPhotoUploader> photoUploaderProvider;

  /**
   * Private constructor; create() is the public entry point and takes the providers in the same
   * order as the fields.
   */
  private GroupInfoViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<GroupPhotoUploader> photoUploaderProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.photoUploaderProvider = photoUploaderProvider;
  }

  @Override
  public GroupInfoViewModel get() {
    // Arguments are evaluated left to right, the handle first and the photo uploader last, so an
    // exception from any provider aborts creation.
    return newInstance(savedStateHandleProvider.get(), groupRepositoryProvider.get(), securePreferencesProvider.get(), chatRepositoryProvider.get(), photoUploaderProvider.get());
  }

  public static GroupInfoViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<GroupPhotoUploader> photoUploaderProvider) {
    return new GroupInfoViewModel_Factory(savedStateHandleProvider, groupRepositoryProvider, securePreferencesProvider, chatRepositoryProvider, photoUploaderProvider);
  }

  /**
   * Builds the view model from concrete dependencies, bypassing providers, in the order handle,
   * group repository, preferences, chat repository, uploader.
   */
  public static GroupInfoViewModel newInstance(SavedStateHandle savedStateHandle,
      GroupRepository groupRepository, SecurePreferences securePreferences,
      ChatRepository chatRepository, GroupPhotoUploader photoUploader) {
    return new GroupInfoViewModel(savedStateHandle, groupRepository, securePreferences, chatRepository, photoUploader);
  }
}
