/*
 * Supplies RequestUpdatesViewModel to Dagger. The factory keeps five providers. get resolves the
 * request DAO, contact DAO, API client, secure preferences and chat repository in that order, and
 * passes them to newInstance, which calls the constructor.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RequestUpdatesViewModel_Factory implements Factory<RequestUpdatesViewModel> {
  /**
   * All five fields are fixed at construction, so one factory always draws from the same
   * providers.
   */
  private final Provider<ContactRequestDao> contactRequestDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private RequestUpdatesViewModel_Factory(
      Provider<ContactRequestDao> contactRequestDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.contactRequestDaoProvider = contactRequestDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.apiProvider = apiProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public RequestUpdatesViewModel get() {
    // Arguments are evaluated left to right. If a later provider throws, the earlier ones have
    // already been asked, and no view model is returned.
    return newInstance(contactRequestDaoProvider.get(), contactDaoProvider.get(), apiProvider.get(), securePreferencesProvider.get(), chatRepositoryProvider.get());
  }

  /**
   * No caching: each call wraps the given providers in a new factory.
   */
  public static RequestUpdatesViewModel_Factory create(
      Provider<ContactRequestDao> contactRequestDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new RequestUpdatesViewModel_Factory(contactRequestDaoProvider, contactDaoProvider, apiProvider, securePreferencesProvider, chatRepositoryProvider);
  }

  /**
   * Direct construction path for callers that already hold resolved dependencies.
   */
  public static RequestUpdatesViewModel newInstance(ContactRequestDao contactRequestDao,
      ContactDao contactDao, LetsTalkhApi api, SecurePreferences securePreferences,
      ChatRepository chatRepository) {
    return new RequestUpdatesViewModel(contactRequestDao, contactDao, api, securePreferences, chatRepository);
  }
}
