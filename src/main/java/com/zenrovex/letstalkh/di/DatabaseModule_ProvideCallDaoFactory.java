/*
 * Obtains a CallDao by handing the provided DatabaseHolder to DatabaseModule.INSTANCE. Each get()
 * reads the holder provider and calls the module again, and create() returns a new factory each
 * time.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.db.entities.CallDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideCallDaoFactory implements Factory<CallDao> {
  private final Provider<DatabaseHolder> holderProvider;

  private DatabaseModule_ProvideCallDaoFactory(Provider<DatabaseHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public CallDao get() {
    return provideCallDao(holderProvider.get());
  }

  public static DatabaseModule_ProvideCallDaoFactory create(Provider<DatabaseHolder> holderProvider) {
    return new DatabaseModule_ProvideCallDaoFactory(holderProvider);
  }

  public static CallDao provideCallDao(DatabaseHolder holder) {
    // A null DAO from the module is turned into an exception here.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideCallDao(holder));
  }
}
