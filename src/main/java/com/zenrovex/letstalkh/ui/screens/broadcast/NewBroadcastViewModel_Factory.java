/*
 * Builds NewBroadcastViewModel instances for Dagger from two providers, a contact DAO and a
 * broadcast repository. create() stores them, and get() resolves both on each call and passes them
 * to newInstance.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.repository.BroadcastRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NewBroadcastViewModel_Factory implements Factory<NewBroadcastViewModel> {
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<BroadcastRepository> broadcastRepositoryProvider;

  private NewBroadcastViewModel_Factory(Provider<ContactDao> contactDaoProvider,
      Provider<BroadcastRepository> broadcastRepositoryProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.broadcastRepositoryProvider = broadcastRepositoryProvider;
  }

  @Override
  public NewBroadcastViewModel get() {
    // The contact DAO is resolved first and the repository second, matching the constructor's
    // parameter order. Each get() yields a new view model.
    return newInstance(contactDaoProvider.get(), broadcastRepositoryProvider.get());
  }

  /**
   * The constructor is private, so every factory is built here. The providers are not checked for
   * null at this point.
   */
  public static NewBroadcastViewModel_Factory create(Provider<ContactDao> contactDaoProvider,
      Provider<BroadcastRepository> broadcastRepositoryProvider) {
    return new NewBroadcastViewModel_Factory(contactDaoProvider, broadcastRepositoryProvider);
  }

  public static NewBroadcastViewModel newInstance(ContactDao contactDao,
      BroadcastRepository broadcastRepository) {
    // Shared by get() and by direct callers that already hold both dependencies.
    return new NewBroadcastViewModel(contactDao, broadcastRepository);
  }
}
