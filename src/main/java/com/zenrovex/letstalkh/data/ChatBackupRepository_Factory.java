/*
 * Builds ChatBackupRepository instances from four providers: a Context, a DatabaseHolder,
 * SecurePreferences and a KeyStoreManager. create only stores the providers, and nothing is
 * resolved until get. get asks every provider for a value and passes the four values to
 * newInstance, which calls the constructor directly.
 */
package com.zenrovex.letstalkh.data;

import android.content.Context;

import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.KeyStoreManager;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatBackupRepository_Factory implements Factory<ChatBackupRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DatabaseHolder> holderProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<KeyStoreManager> keyStoreProvider;

  private ChatBackupRepository_Factory(Provider<Context> contextProvider,
      Provider<DatabaseHolder> holderProvider, Provider<SecurePreferences> preferencesProvider,
      Provider<KeyStoreManager> keyStoreProvider) {
    this.contextProvider = contextProvider;
    this.holderProvider = holderProvider;
    this.preferencesProvider = preferencesProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  // Each call resolves all four providers again and builds a new repository. Whether the
  // dependencies are shared across calls depends on how each provider was bound.
  @Override
  public ChatBackupRepository get() {
    return newInstance(contextProvider.get(), holderProvider.get(), preferencesProvider.get(), keyStoreProvider.get());
  }

  public static ChatBackupRepository_Factory create(Provider<Context> contextProvider,
      Provider<DatabaseHolder> holderProvider, Provider<SecurePreferences> preferencesProvider,
      Provider<KeyStoreManager> keyStoreProvider) {
    return new ChatBackupRepository_Factory(contextProvider, holderProvider, preferencesProvider, keyStoreProvider);
  }

  // The argument order matches the constructor, so code that already holds the dependencies can
  // build a repository without any providers.
  public static ChatBackupRepository newInstance(Context context, DatabaseHolder holder,
      SecurePreferences preferences, KeyStoreManager keyStore) {
    return new ChatBackupRepository(context, holder, preferences, keyStore);
  }
}
