/*
 * Obtains a ContactDao by passing the DatabaseHolder from its provider to DatabaseModule.INSTANCE.
 * No DAO is kept in the factory. Every get() fetches the holder and asks the module again, and
 * create() builds a fresh factory per call.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideContactDaoFactory implements Factory<ContactDao> {
  private final Provider<DatabaseHolder> holderProvider;

  private DatabaseModule_ProvideContactDaoFactory(Provider<DatabaseHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public ContactDao get() {
    return provideContactDao(holderProvider.get());
  }

  public static DatabaseModule_ProvideContactDaoFactory create(Provider<DatabaseHolder> holderProvider) {
    return new DatabaseModule_ProvideContactDaoFactory(holderProvider);
  }

  public static ContactDao provideContactDao(DatabaseHolder holder) {
    // A null from the module throws here rather than reaching callers.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideContactDao(holder));
  }
}
