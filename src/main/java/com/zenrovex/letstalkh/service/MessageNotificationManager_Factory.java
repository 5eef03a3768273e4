/*
 * Builds MessageNotificationManager from a Context and SecurePreferences. create stores both
 * providers, and get resolves them and forwards them to newInstance, which calls the constructor.
 * As a result, every get yields a new manager.
 */
package com.zenrovex.letstalkh.service;

import android.content.Context;

import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MessageNotificationManager_Factory implements Factory<MessageNotificationManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private MessageNotificationManager_Factory(Provider<Context> contextProvider,
      Provider<SecurePreferences> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public MessageNotificationManager get() {
    // Context is resolved before SecurePreferences, matching the constructor's parameter order.
    // Nothing is cached here, so sharing one manager depends on how this factory is wrapped.
    return newInstance(contextProvider.get(), preferencesProvider.get());
  }

  public static MessageNotificationManager_Factory create(Provider<Context> contextProvider,
      Provider<SecurePreferences> preferencesProvider) {
    return new MessageNotificationManager_Factory(contextProvider, preferencesProvider);
  }

  public static MessageNotificationManager newInstance(Context context,
      SecurePreferences preferences) {
    return new MessageNotificationManager(context, preferences);
  }
}
