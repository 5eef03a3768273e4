/*
 * Supplies the StatusDao for injection by resolving the DatabaseHolder and passing it to
 * DatabaseModule's provideStatusDao.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.status.StatusDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideStatusDaoFactory implements Factory<StatusDao> {
  private final Provider<DatabaseHolder> holderProvider;

  private DatabaseModule_ProvideStatusDaoFactory(Provider<DatabaseHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public StatusDao get() {
    return provideStatusDao(holderProvider.get());
  }

  /**
   * Only stores the provider; the holder is not resolved until get is called.
   */
  public static DatabaseModule_ProvideStatusDaoFactory create(Provider<DatabaseHolder> holderProvider) {
    return new DatabaseModule_ProvideStatusDaoFactory(holderProvider);
  }

  public static StatusDao provideStatusDao(DatabaseHolder holder) {
    // checkNotNullFromProvides throws if the module returns null, so a missing DAO fails here
    // instead of later.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideStatusDao(holder));
  }
}
