/*
 * Turns the provided Retrofit into a LetsTalkhApi through NetworkModule.provideLetsTalkhApi. The
 * factory stores only the Retrofit provider. Each get() fetches it and calls the module again, and
 * create() yields a new factory per call.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import retrofit2.Retrofit;

public final class NetworkModule_ProvideLetsTalkhApiFactory implements Factory<LetsTalkhApi> {
  private final Provider<Retrofit> retrofitProvider;

  private NetworkModule_ProvideLetsTalkhApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LetsTalkhApi get() {
    return provideLetsTalkhApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideLetsTalkhApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideLetsTalkhApiFactory(retrofitProvider);
  }

  public static LetsTalkhApi provideLetsTalkhApi(Retrofit retrofit) {
    // The module result is null-checked, so a missing API object fails here instead of at its
    // first request.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideLetsTalkhApi(retrofit));
  }
}
