/*
 * Builds TrashChatsViewModel objects for Dagger from six providers, one for each constructor
 * argument. create stores the providers without resolving them. Every get call then asks each
 * provider for its value and hands the six results to newInstance, which runs the constructor.
 * Whether a dependency is shared or new per call is decided by its provider, not by this class.
 */
package com.zenrovex.letstalkh.ui.screens.home;

import com.zenrovex.letstalkh.data.MessageDao;
import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.repository.BroadcastRepository;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TrashChatsViewModel_Factory implements Factory<TrashChatsViewModel> {
  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<BroadcastRepository> broadcastRepositoryProvider;

  /**
   * Private, so a factory can only be obtained through create; the providers stay unresolved until
   * get runs.
   */
  private TrashChatsViewModel_Factory(Provider<MessageDao> messageDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<BroadcastRepository> broadcastRepositoryProvider) {
    this.messageDaoProvider = messageDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.broadcastRepositoryProvider = broadcastRepositoryProvider;
  }

  @Override
  public TrashChatsViewModel get() {
    // Resolves the providers in constructor-parameter order and builds a new view model on each
    // call, so two calls give two distinct TrashChatsViewModel objects; if any provider throws,
    // the constructor never runs.
    return newInstance(messageDaoProvider.get(), contactDaoProvider.get(), chatRepositoryProvider.get(), securePreferencesProvider.get(), groupRepositoryProvider.get(), broadcastRepositoryProvider.get());
  }

  public static TrashChatsViewModel_Factory create(Provider<MessageDao> messageDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<BroadcastRepository> broadcastRepositoryProvider) {
    return new TrashChatsViewModel_Factory(messageDaoProvider, contactDaoProvider, chatRepositoryProvider, securePreferencesProvider, groupRepositoryProvider, broadcastRepositoryProvider);
  }

  /**
   * Static and independent of providers, so code that already holds the six dependencies can build
   * the view model directly; the argument order must match the constructor's.
   */
  public static TrashChatsViewModel newInstance(MessageDao messageDao, ContactDao contactDao,
      ChatRepository chatRepository, SecurePreferences securePreferences,
      GroupRepository groupRepository, BroadcastRepository broadcastRepository) {
    return new TrashChatsViewModel(messageDao, contactDao, chatRepository, securePreferences, groupRepository, broadcastRepository);
  }
}
