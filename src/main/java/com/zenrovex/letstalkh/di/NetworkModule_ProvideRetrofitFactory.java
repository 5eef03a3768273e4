/*
 * Builds a Retrofit instance from the OkHttpClient its provider returns, through
 * NetworkModule.INSTANCE. Each get() fetches the client and calls the module again, and create()
 * makes a new factory per call.
 */
package com.zenrovex.letstalkh.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(clientProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(Provider<OkHttpClient> clientProvider) {
    return new NetworkModule_ProvideRetrofitFactory(clientProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient client) {
    // A null Retrofit from the module throws here, before any API can be built from it.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(client));
  }
}
