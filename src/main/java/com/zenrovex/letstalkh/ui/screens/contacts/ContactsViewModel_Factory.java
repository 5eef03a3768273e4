/*
 * Supplies ContactsViewModel instances to Dagger. create stores four providers. get pulls a
 * contact DAO, an API client, secure preferences and a chat repository from them in that order,
 * and hands them to newInstance, which calls the constructor directly.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContactsViewModel_Factory implements Factory<ContactsViewModel> {
  /**
   * Providers are held instead of resolved instances, so each dependency is looked up only when a
   * view model is built.
   */
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private ContactsViewModel_Factory(Provider<ContactDao> contactDaoProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.apiProvider = apiProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public ContactsViewModel get() {
    // Each call constructs a new view model, so a caller that needs a single instance must keep it
    // itself.
    return newInstance(contactDaoProvider.get(), apiProvider.get(), securePreferencesProvider.get(), chatRepositoryProvider.get());
  }

  public static ContactsViewModel_Factory create(Provider<ContactDao> contactDaoProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new ContactsViewModel_Factory(contactDaoProvider, apiProvider, securePreferencesProvider, chatRepositoryProvider);
  }

  /**
   * Lets callers that already hold the dependencies build the view model without going through
   * providers.
   */
  public static ContactsViewModel newInstance(ContactDao contactDao, LetsTalkhApi api,
      SecurePreferences securePreferences, ChatRepository chatRepository) {
    return new ContactsViewModel(contactDao, api, securePreferences, chatRepository);
  }
}
