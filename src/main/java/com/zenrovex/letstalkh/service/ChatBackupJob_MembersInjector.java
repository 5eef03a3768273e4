/*
 * Populates the backups, preferences and holder fields of a ChatBackupJob that already exists.
 * create stores the three providers. injectMembers resolves each one and assigns it through the
 * matching static helper, which writes the field directly and so needs that field visible within
 * the package.
 */
package com.zenrovex.letstalkh.service;

import com.zenrovex.letstalkh.data.ChatBackupRepository;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ChatBackupJob_MembersInjector implements MembersInjector<ChatBackupJob> {
  private final Provider<ChatBackupRepository> backupsProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<DatabaseHolder> holderProvider;

  private ChatBackupJob_MembersInjector(Provider<ChatBackupRepository> backupsProvider,
      Provider<SecurePreferences> preferencesProvider, Provider<DatabaseHolder> holderProvider) {
    this.backupsProvider = backupsProvider;
    this.preferencesProvider = preferencesProvider;
    this.holderProvider = holderProvider;
  }

  public static MembersInjector<ChatBackupJob> create(
      Provider<ChatBackupRepository> backupsProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<DatabaseHolder> holderProvider) {
    return new ChatBackupJob_MembersInjector(backupsProvider, preferencesProvider, holderProvider);
  }

  @Override
  public void injectMembers(ChatBackupJob instance) {
    // Providers are resolved at injection time, so each injected job receives whatever the
    // provider yields at that moment rather than a value fixed when create ran.
    injectBackups(instance, backupsProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectHolder(instance, holderProvider.get());
  }

  public static void injectBackups(ChatBackupJob instance, ChatBackupRepository backups) {
    instance.backups = backups;
  }

  public static void injectPreferences(ChatBackupJob instance, SecurePreferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectHolder(ChatBackupJob instance, DatabaseHolder holder) {
    // This is a direct assignment with no check, so injecting twice overwrites the earlier holder.
    instance.holder = holder;
  }
}
