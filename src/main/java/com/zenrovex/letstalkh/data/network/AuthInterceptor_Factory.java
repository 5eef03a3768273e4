/*
 * Produces AuthInterceptor objects, each wrapping the SecurePreferences value that the provider
 * yields when get is called.
 */
package com.zenrovex.letstalkh.data.network;

import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuthInterceptor_Factory implements Factory<AuthInterceptor> {
  private final Provider<SecurePreferences> securePreferencesProvider;

  private AuthInterceptor_Factory(Provider<SecurePreferences> securePreferencesProvider) {
    this.securePreferencesProvider = securePreferencesProvider;
  }

  // The provider is asked on every call, not once at construction, so each interceptor gets
  // whatever instance the SecurePreferences binding returns at that moment.
  @Override
  public AuthInterceptor get() {
    return newInstance(securePreferencesProvider.get());
  }

  public static AuthInterceptor_Factory create(
      Provider<SecurePreferences> securePreferencesProvider) {
    return new AuthInterceptor_Factory(securePreferencesProvider);
  }

  public static AuthInterceptor newInstance(SecurePreferences securePreferences) {
    return new AuthInterceptor(securePreferences);
  }
}
