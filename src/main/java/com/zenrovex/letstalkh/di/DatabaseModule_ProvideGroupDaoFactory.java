/*
 * Obtains a GroupDao by giving the provided DatabaseHolder to DatabaseModule.INSTANCE. The factory
 * keeps only the holder provider. Every get() re-reads it and calls the module, and create()
 * constructs a new factory each time.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.group.GroupDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideGroupDaoFactory implements Factory<GroupDao> {
  private final Provider<DatabaseHolder> holderProvider;

  private DatabaseModule_ProvideGroupDaoFactory(Provider<DatabaseHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public GroupDao get() {
    return provideGroupDao(holderProvider.get());
  }

  public static DatabaseModule_ProvideGroupDaoFactory create(Provider<DatabaseHolder> holderProvider) {
    return new DatabaseModule_ProvideGroupDaoFactory(holderProvider);
  }

  public static GroupDao provideGroupDao(DatabaseHolder holder) {
    // The module result is null-checked, so a missing DAO fails here.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupDao(holder));
  }
}
