/*
 * Constructs SelfDestructManager from six providers: Context, SecurePreferences, DatabaseHolder,
 * ChatRepository, LetsTalkhApi and LazySodiumAndroid. get resolves five of them eagerly but wraps
 * the ChatRepository provider in a Lazy, so the repository is only obtained when the manager first
 * asks for it. create stores the providers without resolving any, and newInstance is the direct
 * constructor call that get uses.
 */
package com.zenrovex.letstalkh.security;

import android.content.Context;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.di.DatabaseHolder;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SelfDestructManager_Factory implements Factory<SelfDestructManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<DatabaseHolder> databaseHolderProvider;

  /**
   * Kept as a provider rather than a resolved value because get turns it into a Lazy instead of
   * calling get on it.
   */
  private final Provider<ChatRepository> chatsProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<LazySodiumAndroid> sodiumProvider;

  private SelfDestructManager_Factory(Provider<Context> contextProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<DatabaseHolder> databaseHolderProvider, Provider<ChatRepository> chatsProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<LazySodiumAndroid> sodiumProvider) {
    this.contextProvider = contextProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.databaseHolderProvider = databaseHolderProvider;
    this.chatsProvider = chatsProvider;
    this.apiProvider = apiProvider;
    this.sodiumProvider = sodiumProvider;
  }

  @Override
  public SelfDestructManager get() {
    // DoubleCheck.lazy memoizes the first value the repository provider yields. Repeated Lazy.get
    // calls from the manager therefore see the same ChatRepository, even if the provider itself is
    // unscoped.
    return newInstance(contextProvider.get(), securePreferencesProvider.get(), databaseHolderProvider.get(), DoubleCheck.lazy(chatsProvider), apiProvider.get(), sodiumProvider.get());
  }

  public static SelfDestructManager_Factory create(Provider<Context> contextProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<DatabaseHolder> databaseHolderProvider, Provider<ChatRepository> chatsProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<LazySodiumAndroid> sodiumProvider) {
    return new SelfDestructManager_Factory(contextProvider, securePreferencesProvider, databaseHolderProvider, chatsProvider, apiProvider, sodiumProvider);
  }

  /**
   * Takes a Lazy<ChatRepository> rather than the repository itself, so passing an already-built
   * repository requires wrapping it in a Lazy first.
   */
  public static SelfDestructManager newInstance(Context context,
      SecurePreferences securePreferences, DatabaseHolder databaseHolder,
      Lazy<ChatRepository> chats, LetsTalkhApi api, LazySodiumAndroid sodium) {
    return new SelfDestructManager(context, securePreferences, databaseHolder, chats, api, sodium);
  }
}
