/*
 * Builds HomeViewModel instances for dependency injection from eight providers: MessageDao,
 * ContactDao, LetsTalkhApi, SecurePreferences and the chat, profile, group and broadcast
 * repositories. create stores the providers, and get() resolves all eight on every call and passes
 * them to newInstance, which calls the constructor. The constructor, create and newInstance take
 * their parameters in the same order, and get() must keep to that order.
 */
package com.zenrovex.letstalkh.ui.screens.home;

import com.zenrovex.letstalkh.data.MessageDao;
import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.BroadcastRepository;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.data.repository.ProfileRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  // Fields keep providers, not resolved objects, so building the factory constructs no dependency.
  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<BroadcastRepository> broadcastRepositoryProvider;

  private HomeViewModel_Factory(Provider<MessageDao> messageDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<BroadcastRepository> broadcastRepositoryProvider) {
    // No null checks are made here; a null provider only fails later, when get() calls it.
    this.messageDaoProvider = messageDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.apiProvider = apiProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.broadcastRepositoryProvider = broadcastRepositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // Providers are resolved left to right in constructor order. Each call returns a new
    // HomeViewModel, and each provider's scope decides whether its dependency is shared.
    return newInstance(messageDaoProvider.get(), contactDaoProvider.get(), apiProvider.get(), securePreferencesProvider.get(), chatRepositoryProvider.get(), profileRepositoryProvider.get(), groupRepositoryProvider.get(), broadcastRepositoryProvider.get());
  }

  // Static entry point for the container; it does nothing beyond handing the providers to the
  // private constructor.
  public static HomeViewModel_Factory create(Provider<MessageDao> messageDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<BroadcastRepository> broadcastRepositoryProvider) {
    return new HomeViewModel_Factory(messageDaoProvider, contactDaoProvider, apiProvider, securePreferencesProvider, chatRepositoryProvider, profileRepositoryProvider, groupRepositoryProvider, broadcastRepositoryProvider);
  }

  // Lets callers that already hold all eight dependencies build a HomeViewModel without any
  // provider.
  public static HomeViewModel newInstance(MessageDao messageDao, ContactDao contactDao,
      LetsTalkhApi api, SecurePreferences securePreferences, ChatRepository chatRepository,
      ProfileRepository profileRepository, GroupRepository groupRepository,
      BroadcastRepository broadcastRepository) {
    return new HomeViewModel(messageDao, contactDao, api, securePreferences, chatRepository, profileRepository, groupRepository, broadcastRepository);
  }
}
