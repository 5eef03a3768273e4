/*
 * Builds StarredMessagesViewModel instances for dependency injection from a MessageDao provider
 * and a ContactDao provider. get() resolves both on each call and hands them to newInstance,
 * MessageDao first, which is the constructor's parameter order.
 */
package com.zenrovex.letstalkh.ui.screens.home;

import com.zenrovex.letstalkh.data.MessageDao;
import com.zenrovex.letstalkh.data.contacts.ContactDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class StarredMessagesViewModel_Factory implements Factory<StarredMessagesViewModel> {
  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private StarredMessagesViewModel_Factory(Provider<MessageDao> messageDaoProvider,
      Provider<ContactDao> contactDaoProvider) {
    this.messageDaoProvider = messageDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
  }

  @Override
  public StarredMessagesViewModel get() {
    // Each call creates a new view model; the provider scopes decide whether the two DAOs are
    // shared between view models.
    return newInstance(messageDaoProvider.get(), contactDaoProvider.get());
  }

  public static StarredMessagesViewModel_Factory create(Provider<MessageDao> messageDaoProvider,
      Provider<ContactDao> contactDaoProvider) {
    return new StarredMessagesViewModel_Factory(messageDaoProvider, contactDaoProvider);
  }

  // Constructs directly from dependencies that are already resolved, with no providers involved.
  public static StarredMessagesViewModel newInstance(MessageDao messageDao,
      ContactDao contactDao) {
    return new StarredMessagesViewModel(messageDao, contactDao);
  }
}
