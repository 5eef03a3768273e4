/*
 * Builds QrDisplayViewModel for Dagger. It takes secure preferences and an Android Context from
 * the stored providers and passes them to the constructor through newInstance.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import android.content.Context;

import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class QrDisplayViewModel_Factory implements Factory<QrDisplayViewModel> {
  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<Context> contextProvider;

  private QrDisplayViewModel_Factory(Provider<SecurePreferences> preferencesProvider,
      Provider<Context> contextProvider) {
    this.preferencesProvider = preferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public QrDisplayViewModel get() {
    // Preferences are read before the context, matching the constructor's parameter order. Each
    // call makes a new view model.
    return newInstance(preferencesProvider.get(), contextProvider.get());
  }

  /**
   * Returns a new factory each time. The providers are stored, not resolved.
   */
  public static QrDisplayViewModel_Factory create(
      Provider<SecurePreferences> preferencesProvider, Provider<Context> contextProvider) {
    return new QrDisplayViewModel_Factory(preferencesProvider, contextProvider);
  }

  public static QrDisplayViewModel newInstance(SecurePreferences preferences, Context context) {
    return new QrDisplayViewModel(preferences, context);
  }
}
