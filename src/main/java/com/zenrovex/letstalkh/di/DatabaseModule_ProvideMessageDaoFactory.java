/*
 * Obtains a MessageDao by passing the provided DatabaseHolder to DatabaseModule.INSTANCE. The
 * factory holds only the holder provider. Every get() reads it and calls the module anew, and
 * create() makes a fresh factory per call.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.MessageDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideMessageDaoFactory implements Factory<MessageDao> {
  private final Provider<DatabaseHolder> holderProvider;

  private DatabaseModule_ProvideMessageDaoFactory(Provider<DatabaseHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public MessageDao get() {
    return provideMessageDao(holderProvider.get());
  }

  public static DatabaseModule_ProvideMessageDaoFactory create(Provider<DatabaseHolder> holderProvider) {
    return new DatabaseModule_ProvideMessageDaoFactory(holderProvider);
  }

  public static MessageDao provideMessageDao(DatabaseHolder holder) {
    // A null DAO from the module throws here rather than being handed on.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMessageDao(holder));
  }
}
