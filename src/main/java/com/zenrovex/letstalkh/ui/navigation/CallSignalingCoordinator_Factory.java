/*
 * Builds CallSignalingCoordinator objects for Dagger from six providers: a Context, the voice call
 * manager, the chat repository, secure preferences, call history and a coroutine scope. create()
 * wraps the providers, get() pulls one value from each, and newInstance() passes those values
 * straight to the constructor, which it can also be called with directly.
 */
package com.zenrovex.letstalkh.ui.navigation;

import android.content.Context;

import com.zenrovex.letstalkh.call.CallHistoryRepository;
import com.zenrovex.letstalkh.call.VoiceCallManager;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class CallSignalingCoordinator_Factory implements Factory<CallSignalingCoordinator> {
  private final Provider<Context> contextProvider;

  private final Provider<VoiceCallManager> callManagerProvider;

  private final Provider<ChatRepository> repositoryProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<CallHistoryRepository> callHistoryProvider;

  private final Provider<CoroutineScope> scopeProvider;

  /**
   * Private, so every factory comes from create(); the six providers are stored as given and are
   * not resolved until get().
   */
  private CallSignalingCoordinator_Factory(Provider<Context> contextProvider,
      Provider<VoiceCallManager> callManagerProvider, Provider<ChatRepository> repositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<CallHistoryRepository> callHistoryProvider, Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.callManagerProvider = callManagerProvider;
    this.repositoryProvider = repositoryProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.callHistoryProvider = callHistoryProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public CallSignalingCoordinator get() {
    // Nothing is cached here: every call asks each provider again, left to right in constructor
    // order, and builds a fresh coordinator, so reuse of one instance depends on the providers.
    return newInstance(contextProvider.get(), callManagerProvider.get(), repositoryProvider.get(), securePreferencesProvider.get(), callHistoryProvider.get(), scopeProvider.get());
  }

  public static CallSignalingCoordinator_Factory create(Provider<Context> contextProvider,
      Provider<VoiceCallManager> callManagerProvider, Provider<ChatRepository> repositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new CallSignalingCoordinator_Factory(contextProvider, callManagerProvider, repositoryProvider, securePreferencesProvider, callHistoryProvider, scopeProvider);
  }

  /**
   * Plain constructor call with no checks; the arguments pass through in the order the constructor
   * declares them.
   */
  public static CallSignalingCoordinator newInstance(Context context,
      VoiceCallManager callManager, ChatRepository repository, SecurePreferences securePreferences,
      CallHistoryRepository callHistory, CoroutineScope scope) {
    return new CallSignalingCoordinator(context, callManager, repository, securePreferences, callHistory, scope);
  }
}
