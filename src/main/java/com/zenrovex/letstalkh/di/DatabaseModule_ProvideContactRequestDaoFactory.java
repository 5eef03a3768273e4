/*
 * Obtains a ContactRequestDao from DatabaseModule.INSTANCE, using the DatabaseHolder its provider
 * returns. The factory stores only that provider. get() reads it anew on each call before asking
 * the module, and create() yields a separate factory each time it is called.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.contacts.ContactRequestDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideContactRequestDaoFactory implements Factory<ContactRequestDao> {
  private final Provider<DatabaseHolder> holderProvider;

  private DatabaseModule_ProvideContactRequestDaoFactory(Provider<DatabaseHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public ContactRequestDao get() {
    return provideContactRequestDao(holderProvider.get());
  }

  public static DatabaseModule_ProvideContactRequestDaoFactory create(Provider<DatabaseHolder> holderProvider) {
    return new DatabaseModule_ProvideContactRequestDaoFactory(holderProvider);
  }

  public static ContactRequestDao provideContactRequestDao(DatabaseHolder holder) {
    // Null from the module is rejected with an exception, so callers always get a DAO or a
    // failure.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideContactRequestDao(holder));
  }
}
