/*
 * Builds GroupCallManager objects from context, chat and group repositories, the database,
 * preferences, the API client, the one-to-one VoiceCallManager, call history and an
 * application-wide CoroutineScope. create only stores the nine Providers. get() resolves eight of
 * them at once and wraps the GroupRepository Provider in a Lazy. It then passes everything to
 * newInstance in constructor order.
 */
package com.zenrovex.letstalkh.call;

import android.content.Context;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class GroupCallManager_Factory implements Factory<GroupCallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatRepository> repositoryProvider;

  /**
   * The only dependency not resolved during get(); it is handed over wrapped in a Lazy.
   */
  private final Provider<GroupRepository> groupsProvider;

  private final Provider<DatabaseHolder> dbProvider;

  private final Provider<SecurePreferences> prefsProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  /**
   * Supplies the VoiceCallManager that GroupCallManager receives as privateCalls.
   */
  private final Provider<VoiceCallManager> privateCallsProvider;

  private final Provider<CallHistoryRepository> historyProvider;

  private final Provider<CoroutineScope> applicationScopeProvider;

  /**
   * Kept private, so instances are made through create.
   */
  private GroupCallManager_Factory(Provider<Context> contextProvider,
      Provider<ChatRepository> repositoryProvider, Provider<GroupRepository> groupsProvider,
      Provider<DatabaseHolder> dbProvider, Provider<SecurePreferences> prefsProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<VoiceCallManager> privateCallsProvider,
      Provider<CallHistoryRepository> historyProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.groupsProvider = groupsProvider;
    this.dbProvider = dbProvider;
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
    this.privateCallsProvider = privateCallsProvider;
    this.historyProvider = historyProvider;
    this.applicationScopeProvider = applicationScopeProvider;
  }

  @Override
  public GroupCallManager get() {
    // DoubleCheck.lazy returns a Lazy that asks groupsProvider on its first get() and returns that
    // same instance afterwards. Each call to this get() makes a separate Lazy, so managers do not
    // share one.
    return newInstance(contextProvider.get(), repositoryProvider.get(), DoubleCheck.lazy(groupsProvider), dbProvider.get(), prefsProvider.get(), apiProvider.get(), privateCallsProvider.get(), historyProvider.get(), applicationScopeProvider.get());
  }

  public static GroupCallManager_Factory create(Provider<Context> contextProvider,
      Provider<ChatRepository> repositoryProvider, Provider<GroupRepository> groupsProvider,
      Provider<DatabaseHolder> dbProvider, Provider<SecurePreferences> prefsProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<VoiceCallManager> privateCallsProvider,
      Provider<CallHistoryRepository> historyProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    return new GroupCallManager_Factory(contextProvider, repositoryProvider, groupsProvider, dbProvider, prefsProvider, apiProvider, privateCallsProvider, historyProvider, applicationScopeProvider);
  }

  /**
   * Static path for callers that already hold every dependency; they must supply the group
   * repository as a Lazy, not as a direct instance.
   */
  public static GroupCallManager newInstance(Context context, ChatRepository repository,
      Lazy<GroupRepository> groups, DatabaseHolder db, SecurePreferences prefs, LetsTalkhApi api,
      VoiceCallManager privateCalls, CallHistoryRepository history,
      CoroutineScope applicationScope) {
    return new GroupCallManager(context, repository, groups, db, prefs, api, privateCalls, history, applicationScope);
  }
}
