/*
 * Builds an OkHttpClient through NetworkModule.provideMediaOkHttpClient, giving it the provided
 * AuthInterceptor. The result has the same type as NetworkModule_ProvideOkHttpClientFactory's, but
 * the two call different module methods. Each get() reads the interceptor provider and calls the
 * module again, and create() returns a new factory per call.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.network.AuthInterceptor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideMediaOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<AuthInterceptor> authInterceptorProvider;

  private NetworkModule_ProvideMediaOkHttpClientFactory(Provider<AuthInterceptor> authInterceptorProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideMediaOkHttpClient(authInterceptorProvider.get());
  }

  public static NetworkModule_ProvideMediaOkHttpClientFactory create(Provider<AuthInterceptor> authInterceptorProvider) {
    return new NetworkModule_ProvideMediaOkHttpClientFactory(authInterceptorProvider);
  }

  public static OkHttpClient provideMediaOkHttpClient(AuthInterceptor authInterceptor) {
    // A null client from the module is turned into an exception here.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMediaOkHttpClient(authInterceptor));
  }
}
