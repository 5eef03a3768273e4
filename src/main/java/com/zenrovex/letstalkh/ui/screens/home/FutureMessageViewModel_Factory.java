/*
 * Builds FutureMessageViewModel instances for dependency injection from five providers:
 * ContactDao, GroupDao, MessageDao, ChatRepository and SecurePreferences. get() resolves every
 * provider on each call and forwards the values, in constructor order, to newInstance, which does
 * the actual construction. create only stores the providers.
 */
package com.zenrovex.letstalkh.ui.screens.home;

import com.zenrovex.letstalkh.data.MessageDao;
import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.group.GroupDao;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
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
public final class FutureMessageViewModel_Factory implements Factory<FutureMessageViewModel> {
  // Only providers are kept, so nothing is resolved until get() runs, and building the factory
  // constructs no dependency.
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ChatRepository> repositoryProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private FutureMessageViewModel_Factory(Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<ChatRepository> repositoryProvider,
      Provider<SecurePreferences> preferencesProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.repositoryProvider = repositoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public FutureMessageViewModel get() {
    // Each call returns a new view model; each provider's scope decides whether its dependency
    // object is shared across those view models.
    return newInstance(contactDaoProvider.get(), groupDaoProvider.get(), messageDaoProvider.get(), repositoryProvider.get(), preferencesProvider.get());
  }

  public static FutureMessageViewModel_Factory create(Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<ChatRepository> repositoryProvider,
      Provider<SecurePreferences> preferencesProvider) {
    return new FutureMessageViewModel_Factory(contactDaoProvider, groupDaoProvider, messageDaoProvider, repositoryProvider, preferencesProvider);
  }

  public static FutureMessageViewModel newInstance(ContactDao contactDao, GroupDao groupDao,
      MessageDao messageDao, ChatRepository repository, SecurePreferences preferences) {
    return new FutureMessageViewModel(contactDao, groupDao, messageDao, repository, preferences);
  }
}
