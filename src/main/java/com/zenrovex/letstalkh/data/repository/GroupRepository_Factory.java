/*
 * Builds GroupRepository from the LetsTalkhApi, the group and group-settings DAOs,
 * SecurePreferences, a GroupKeyRotationManager, a ChatRepository and a DatabaseHolder. It forms a
 * two-way link with ChatRepository_Factory: it needs ChatRepository, while that factory needs
 * GroupRepository. Here ChatRepository is the deferred side and is wrapped in a Lazy. Every other
 * dependency is resolved at once in get.
 */
package com.zenrovex.letstalkh.data.repository;

import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager;
import com.zenrovex.letstalkh.data.group.GroupDao;
import com.zenrovex.letstalkh.data.group.GroupSettingsDao;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GroupRepository_Factory implements Factory<GroupRepository> {
  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<GroupSettingsDao> groupSettingsDaoProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<GroupKeyRotationManager> groupKeyRotationManagerProvider;

  // get never calls this provider directly. ChatRepository is obtained only the first time
  // GroupRepository calls get on the Lazy it receives.
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<DatabaseHolder> databaseHolderProvider;

  private GroupRepository_Factory(Provider<LetsTalkhApi> apiProvider,
      Provider<GroupDao> groupDaoProvider, Provider<GroupSettingsDao> groupSettingsDaoProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<GroupKeyRotationManager> groupKeyRotationManagerProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<DatabaseHolder> databaseHolderProvider) {
    this.apiProvider = apiProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.groupSettingsDaoProvider = groupSettingsDaoProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.groupKeyRotationManagerProvider = groupKeyRotationManagerProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.databaseHolderProvider = databaseHolderProvider;
  }

  // A new DoubleCheck.lazy is created on every call, so the caching is per GroupRepository:
  // repositories from two calls each resolve ChatRepository on their own first use. The eager
  // arguments are resolved in the order they are written, API first and DatabaseHolder last.
  @Override
  public GroupRepository get() {
    return newInstance(apiProvider.get(), groupDaoProvider.get(), groupSettingsDaoProvider.get(), securePreferencesProvider.get(), groupKeyRotationManagerProvider.get(), DoubleCheck.lazy(chatRepositoryProvider), databaseHolderProvider.get());
  }

  // Stores the providers without calling them, which allows this factory and
  // ChatRepository_Factory to be constructed before either repository exists.
  public static GroupRepository_Factory create(Provider<LetsTalkhApi> apiProvider,
      Provider<GroupDao> groupDaoProvider, Provider<GroupSettingsDao> groupSettingsDaoProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<GroupKeyRotationManager> groupKeyRotationManagerProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<DatabaseHolder> databaseHolderProvider) {
    return new GroupRepository_Factory(apiProvider, groupDaoProvider, groupSettingsDaoProvider, securePreferencesProvider, groupKeyRotationManagerProvider, chatRepositoryProvider, databaseHolderProvider);
  }

  // A Lazy<ChatRepository> must be passed as the sixth argument; a plain ChatRepository cannot be
  // supplied here.
  public static GroupRepository newInstance(LetsTalkhApi api, GroupDao groupDao,
      GroupSettingsDao groupSettingsDao, SecurePreferences securePreferences,
      GroupKeyRotationManager groupKeyRotationManager, Lazy<ChatRepository> chatRepository,
      DatabaseHolder databaseHolder) {
    return new GroupRepository(api, groupDao, groupSettingsDao, securePreferences, groupKeyRotationManager, chatRepository, databaseHolder);
  }
}
