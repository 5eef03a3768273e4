/*
 * Builds StatusRepository from the status and contact DAOs, a ChatRepository, SecurePreferences,
 * the media LetsTalkhApi, the application Context and the open LetsTalkhDatabase. ChatRepository
 * is taken eagerly: get resolves it at once. The cycle with ChatRepository_Factory is broken on the
 * other side, which holds this factory's result only as a provider.
 */
package com.zenrovex.letstalkh.data.status;

import android.content.Context;

import com.zenrovex.letstalkh.data.LetsTalkhDatabase;
import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class StatusRepository_Factory implements Factory<StatusRepository> {
  private final Provider<StatusDao> statusDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<LetsTalkhApi> mediaApiProvider;

  private final Provider<Context> contextProvider;

  private final Provider<LetsTalkhDatabase> databaseProvider;

  private StatusRepository_Factory(Provider<StatusDao> statusDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<LetsTalkhApi> mediaApiProvider, Provider<Context> contextProvider,
      Provider<LetsTalkhDatabase> databaseProvider) {
    this.statusDaoProvider = statusDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.mediaApiProvider = mediaApiProvider;
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
  }

  // Arguments are resolved in constructor order, the status DAO first and the database last.
  @Override
  public StatusRepository get() {
    return newInstance(statusDaoProvider.get(), contactDaoProvider.get(), chatRepositoryProvider.get(), securePreferencesProvider.get(), mediaApiProvider.get(), contextProvider.get(), databaseProvider.get());
  }

  // Stores the providers without calling them, so the component can pass the ChatRepository
  // placeholder before its delegate is set.
  public static StatusRepository_Factory create(Provider<StatusDao> statusDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<LetsTalkhApi> mediaApiProvider, Provider<Context> contextProvider,
      Provider<LetsTalkhDatabase> databaseProvider) {
    return new StatusRepository_Factory(statusDaoProvider, contactDaoProvider, chatRepositoryProvider, securePreferencesProvider, mediaApiProvider, contextProvider, databaseProvider);
  }

  // The only link to the constructor is position; this method checks none of the values.
  public static StatusRepository newInstance(StatusDao statusDao, ContactDao contactDao,
      ChatRepository chatRepository, SecurePreferences securePreferences, LetsTalkhApi mediaApi,
      Context context, LetsTalkhDatabase database) {
    return new StatusRepository(statusDao, contactDao, chatRepository, securePreferences, mediaApi, context, database);
  }
}
