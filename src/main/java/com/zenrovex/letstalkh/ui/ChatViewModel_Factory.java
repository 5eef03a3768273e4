/*
 * Builds ChatViewModel instances for dependency injection from seven providers, one for each
 * constructor argument. create wraps the providers in a factory, and get draws one value from
 * every provider and passes them to newInstance. newInstance then calls the ChatViewModel
 * constructor directly. The only state is the set of final provider fields, fixed when the factory
 * is built.
 */
package com.zenrovex.letstalkh.ui;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.data.repository.ProfileRepository;
import com.zenrovex.letstalkh.media.TalkAndFlipEngine;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<ChatRepository> repositoryProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<TalkAndFlipEngine> talkAndFlipEngineProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * The constructor is private, so create is the way to obtain this factory. Providers are stored
   * as given with no null check, so a null provider fails only when get dereferences it.
   */
  private ChatViewModel_Factory(Provider<ChatRepository> repositoryProvider,
      Provider<ContactDao> contactDaoProvider, Provider<ProfileRepository> profileRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<TalkAndFlipEngine> talkAndFlipEngineProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repositoryProvider = repositoryProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.talkAndFlipEngineProvider = talkAndFlipEngineProvider;
    this.preferencesProvider = preferencesProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatViewModel get() {
    // Every provider is asked for a value on each call, in constructor order. Whether two
    // ChatViewModels share a repository, engine or preferences object depends on how those
    // providers are scoped, not on this factory.
    return newInstance(repositoryProvider.get(), contactDaoProvider.get(), profileRepositoryProvider.get(), groupRepositoryProvider.get(), talkAndFlipEngineProvider.get(), preferencesProvider.get(), savedStateHandleProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<ChatRepository> repositoryProvider,
      Provider<ContactDao> contactDaoProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<TalkAndFlipEngine> talkAndFlipEngineProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatViewModel_Factory(repositoryProvider, contactDaoProvider, profileRepositoryProvider, groupRepositoryProvider, talkAndFlipEngineProvider, preferencesProvider, savedStateHandleProvider);
  }

  public static ChatViewModel newInstance(ChatRepository repository, ContactDao contactDao,
      ProfileRepository profileRepository, GroupRepository groupRepository,
      TalkAndFlipEngine talkAndFlipEngine, SecurePreferences preferences,
      SavedStateHandle savedStateHandle) {
    // Callers that already hold the dependencies can build a ChatViewModel here without providers.
    // The argument order must match the ChatViewModel constructor exactly, because the values are
    // passed straight through.
    return new ChatViewModel(repository, contactDao, profileRepository, groupRepository, talkAndFlipEngine, preferences, savedStateHandle);
  }
}
