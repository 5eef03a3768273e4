/*
 * Supplies a CallStateManager by passing a CallHistoryRepository, pulled from its provider on each
 * get, to AppModule's provideCallStateManager.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.call.CallHistoryRepository;
import com.zenrovex.letstalkh.call.CallStateManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCallStateManagerFactory implements Factory<CallStateManager> {
  private final Provider<CallHistoryRepository> historyProvider;

  private AppModule_ProvideCallStateManagerFactory(Provider<CallHistoryRepository> historyProvider) {
    this.historyProvider = historyProvider;
  }

  @Override
  public CallStateManager get() {
    return provideCallStateManager(historyProvider.get());
  }

  public static AppModule_ProvideCallStateManagerFactory create(Provider<CallHistoryRepository> historyProvider) {
    return new AppModule_ProvideCallStateManagerFactory(historyProvider);
  }

  /**
   * checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
   * get never hands out null; the history argument itself is passed on unchecked.
   */
  public static CallStateManager provideCallStateManager(CallHistoryRepository history) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCallStateManager(history));
  }
}
