/*
 * Builds CallHistoryRepository objects for Dagger from a Context, a DatabaseHolder and a
 * CoroutineScope. Each get() pulls all three from their Providers and passes them to newInstance.
 * Every call therefore constructs a new repository unless an outer binding caches it.
 */
package com.zenrovex.letstalkh.call;

import android.content.Context;

import com.zenrovex.letstalkh.di.DatabaseHolder;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class CallHistoryRepository_Factory implements Factory<CallHistoryRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DatabaseHolder> databaseProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private CallHistoryRepository_Factory(Provider<Context> contextProvider,
      Provider<DatabaseHolder> databaseProvider, Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public CallHistoryRepository get() {
    return newInstance(contextProvider.get(), databaseProvider.get(), scopeProvider.get());
  }

  /**
   * create only stores the Providers; nothing is resolved until get() runs.
   */
  public static CallHistoryRepository_Factory create(Provider<Context> contextProvider,
      Provider<DatabaseHolder> databaseProvider, Provider<CoroutineScope> scopeProvider) {
    return new CallHistoryRepository_Factory(contextProvider, databaseProvider, scopeProvider);
  }

  /**
   * Lets callers that already hold the three dependencies construct a repository without any
   * Providers.
   */
  public static CallHistoryRepository newInstance(Context context, DatabaseHolder database,
      CoroutineScope scope) {
    return new CallHistoryRepository(context, database, scope);
  }
}
