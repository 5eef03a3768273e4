/*
 * Creates the DatabaseHolder that the DAO and database factories take as input, passing the
 * provided Context to DatabaseModule.INSTANCE. Each get() reads the context provider and calls the
 * module again, and create() returns a new factory per call.
 */
package com.zenrovex.letstalkh.di;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideDatabaseHolderFactory implements Factory<DatabaseHolder> {
  private final Provider<Context> contextProvider;

  private DatabaseModule_ProvideDatabaseHolderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DatabaseHolder get() {
    return provideDatabaseHolder(contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseHolderFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseHolderFactory(contextProvider);
  }

  public static DatabaseHolder provideDatabaseHolder(Context context) {
    // A null holder from the module is turned into an exception here.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabaseHolder(context));
  }
}
