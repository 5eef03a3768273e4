/*
 * Obtains a GroupSettingsDao from DatabaseModule.INSTANCE, using the DatabaseHolder its provider
 * returns. Only the provider is stored. Each get() fetches the holder and asks the module again,
 * so nothing is cached in this factory. create() returns a new factory each call.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.group.GroupSettingsDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideGroupSettingsDaoFactory implements Factory<GroupSettingsDao> {
  private final Provider<DatabaseHolder> holderProvider;

  private DatabaseModule_ProvideGroupSettingsDaoFactory(Provider<DatabaseHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public GroupSettingsDao get() {
    return provideGroupSettingsDao(holderProvider.get());
  }

  public static DatabaseModule_ProvideGroupSettingsDaoFactory create(Provider<DatabaseHolder> holderProvider) {
    return new DatabaseModule_ProvideGroupSettingsDaoFactory(holderProvider);
  }

  public static GroupSettingsDao provideGroupSettingsDao(DatabaseHolder holder) {
    // Null from the module is turned into an exception here instead of being returned to callers.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupSettingsDao(holder));
  }
}
