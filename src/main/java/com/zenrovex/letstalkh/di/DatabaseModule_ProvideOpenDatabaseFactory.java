/*
 * Supplies the LetsTalkhDatabase by giving the provided DatabaseHolder to
 * DatabaseModule.provideOpenDatabase. The database is reached through the holder rather than built
 * from a Context. Each get() reads the holder provider and calls the module again, and create()
 * returns a new factory each time.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.LetsTalkhDatabase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideOpenDatabaseFactory implements Factory<LetsTalkhDatabase> {
  private final Provider<DatabaseHolder> holderProvider;

  private DatabaseModule_ProvideOpenDatabaseFactory(Provider<DatabaseHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public LetsTalkhDatabase get() {
    return provideOpenDatabase(holderProvider.get());
  }

  public static DatabaseModule_ProvideOpenDatabaseFactory create(Provider<DatabaseHolder> holderProvider) {
    return new DatabaseModule_ProvideOpenDatabaseFactory(holderProvider);
  }

  public static LetsTalkhDatabase provideOpenDatabase(DatabaseHolder holder) {
    // A null database from the module raises an exception here.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideOpenDatabase(holder));
  }
}
