/*
 * Builds SecurePreferences from an Android Context through CryptoModule.INSTANCE. The factory
 * stores only the context provider. get() asks that provider on every call, and create() builds a
 * new factory each time.
 */
package com.zenrovex.letstalkh.di;

import android.content.Context;
import com.zenrovex.letstalkh.security.SecurePreferences;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvideSecurePreferencesFactory implements Factory<SecurePreferences> {
  private final Provider<Context> contextProvider;

  private CryptoModule_ProvideSecurePreferencesFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SecurePreferences get() {
    return provideSecurePreferences(contextProvider.get());
  }

  public static CryptoModule_ProvideSecurePreferencesFactory create(Provider<Context> contextProvider) {
    return new CryptoModule_ProvideSecurePreferencesFactory(contextProvider);
  }

  public static SecurePreferences provideSecurePreferences(Context context) {
    // A null from the module is rejected with an exception here, so callers never receive a
    // missing preferences object.
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideSecurePreferences(context));
  }
}
