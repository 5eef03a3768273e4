/*
 * Supplies the media Retrofit to the dependency graph. get pulls an OkHttpClient from the stored
 * provider and passes it to the static provideMediaRetrofit, which delegates to the singleton
 * NetworkModule.INSTANCE.
 */
package com.zenrovex.letstalkh.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideMediaRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private NetworkModule_ProvideMediaRetrofitFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    return provideMediaRetrofit(clientProvider.get());
  }

  public static NetworkModule_ProvideMediaRetrofitFactory create(
      Provider<OkHttpClient> clientProvider) {
    return new NetworkModule_ProvideMediaRetrofitFactory(clientProvider);
  }

  public static Retrofit provideMediaRetrofit(OkHttpClient client) {
    // checkNotNullFromProvides throws if the module method returns null, so callers never receive
    // a null Retrofit from here.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMediaRetrofit(client));
  }
}
