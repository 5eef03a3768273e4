/*
 * Fills four fields of an existing MessageNotificationActionReceiver: chats, database, preferences
 * and notifications. create keeps the providers unresolved. injectMembers resolves each one in
 * that order and assigns it through a static helper that writes the field directly, so the
 * receiver's fields must be visible within the package. The helpers can also be called one by one
 * to set a single field.
 */
package com.zenrovex.letstalkh.service;

import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MessageNotificationActionReceiver_MembersInjector implements MembersInjector<MessageNotificationActionReceiver> {
  private final Provider<ChatRepository> chatsProvider;

  private final Provider<DatabaseHolder> databaseProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<MessageNotificationManager> notificationsProvider;

  private MessageNotificationActionReceiver_MembersInjector(
      Provider<ChatRepository> chatsProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<MessageNotificationManager> notificationsProvider) {
    this.chatsProvider = chatsProvider;
    this.databaseProvider = databaseProvider;
    this.preferencesProvider = preferencesProvider;
    this.notificationsProvider = notificationsProvider;
  }

  public static MembersInjector<MessageNotificationActionReceiver> create(
      Provider<ChatRepository> chatsProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<SecurePreferences> preferencesProvider,
      Provider<MessageNotificationManager> notificationsProvider) {
    return new MessageNotificationActionReceiver_MembersInjector(chatsProvider, databaseProvider, preferencesProvider, notificationsProvider);
  }

  @Override
  public void injectMembers(MessageNotificationActionReceiver instance) {
    // All four providers are resolved on every call, so a receiver that is injected again gets
    // fresh lookups. If a provider throws, the sequence stops and the later fields stay unset.
    injectChats(instance, chatsProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectNotifications(instance, notificationsProvider.get());
  }

  public static void injectChats(MessageNotificationActionReceiver instance, ChatRepository chats) {
    instance.chats = chats;
  }

  public static void injectDatabase(MessageNotificationActionReceiver instance,
      DatabaseHolder database) {
    instance.database = database;
  }

  public static void injectPreferences(MessageNotificationActionReceiver instance,
      SecurePreferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectNotifications(MessageNotificationActionReceiver instance,
      MessageNotificationManager notifications) {
    // Nothing is checked or copied, so the receiver holds the exact manager the provider returned.
    instance.notifications = notifications;
  }
}
