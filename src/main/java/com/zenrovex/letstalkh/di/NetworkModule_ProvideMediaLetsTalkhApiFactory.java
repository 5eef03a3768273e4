/*
 * Builds a LetsTalkhApi from the provided Retrofit through NetworkModule.provideMediaLetsTalkhApi.
 * It yields the same type as NetworkModule_ProvideLetsTalkhApiFactory, but the two call different
 * module methods, and each uses whichever Retrofit its provider supplies. Every get() asks the
 * provider and module again, and create() builds a fresh factory.
 */
package com.zenrovex.letstalkh.di;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import retrofit2.Retrofit;

public final class NetworkModule_ProvideMediaLetsTalkhApiFactory implements Factory<LetsTalkhApi> {
  private final Provider<Retrofit> retrofitProvider;

  private NetworkModule_ProvideMediaLetsTalkhApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LetsTalkhApi get() {
    return provideMediaLetsTalkhApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideMediaLetsTalkhApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMediaLetsTalkhApiFactory(retrofitProvider);
  }

  public static LetsTalkhApi provideMediaLetsTalkhApi(Retrofit retrofit) {
    // A null from the module throws here instead of reaching callers.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMediaLetsTalkhApi(retrofit));
  }
}
