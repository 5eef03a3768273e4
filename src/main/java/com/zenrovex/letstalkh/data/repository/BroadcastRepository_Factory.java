/*
 * Builds BroadcastRepository objects from a DatabaseHolder, a ChatRepository, SecurePreferences
 * and a CoroutineScope named externalScope. Unlike the chat and group factories, this one takes
 * ChatRepository eagerly: get resolves it at once, so creating a BroadcastRepository first forces
 * a ChatRepository to be obtained. The scope arrives ready-made rather than being created here, so
 * the binding that supplies it owns its lifetime.
 */
package com.zenrovex.letstalkh.data.repository;

import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BroadcastRepository_Factory implements Factory<BroadcastRepository> {
  private final Provider<DatabaseHolder> databaseHolderProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<CoroutineScope> externalScopeProvider;

  private BroadcastRepository_Factory(Provider<DatabaseHolder> databaseHolderProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<CoroutineScope> externalScopeProvider) {
    this.databaseHolderProvider = databaseHolderProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.externalScopeProvider = externalScopeProvider;
  }

  // Arguments are resolved left to right, so the DatabaseHolder is obtained before the
  // ChatRepository. An exception from one provider stops every later provider from being called.
  @Override
  public BroadcastRepository get() {
    return newInstance(databaseHolderProvider.get(), chatRepositoryProvider.get(), securePreferencesProvider.get(), externalScopeProvider.get());
  }

  public static BroadcastRepository_Factory create(
      Provider<DatabaseHolder> databaseHolderProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<CoroutineScope> externalScopeProvider) {
    return new BroadcastRepository_Factory(databaseHolderProvider, chatRepositoryProvider, securePreferencesProvider, externalScopeProvider);
  }

  // The only link to the constructor is position; this method checks none of the values.
  public static BroadcastRepository newInstance(DatabaseHolder databaseHolder,
      ChatRepository chatRepository, SecurePreferences securePreferences,
      CoroutineScope externalScope) {
    return new BroadcastRepository(databaseHolder, chatRepository, securePreferences, externalScope);
  }
}
