/*
 * Creates IdentityProofClient objects from a LetsTalkhApi and a LazySodiumAndroid instance, the
 * libsodium wrapper for Android. create wraps both providers without resolving them. get resolves
 * the API first, then the sodium instance, and passes both to newInstance.
 */
package com.zenrovex.letstalkh.data.network;

import com.goterl.lazysodium.LazySodiumAndroid;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class IdentityProofClient_Factory implements Factory<IdentityProofClient> {
  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<LazySodiumAndroid> sodiumProvider;

  private IdentityProofClient_Factory(Provider<LetsTalkhApi> apiProvider,
      Provider<LazySodiumAndroid> sodiumProvider) {
    this.apiProvider = apiProvider;
    this.sodiumProvider = sodiumProvider;
  }

  @Override
  public IdentityProofClient get() {
    return newInstance(apiProvider.get(), sodiumProvider.get());
  }

  public static IdentityProofClient_Factory create(Provider<LetsTalkhApi> apiProvider,
      Provider<LazySodiumAndroid> sodiumProvider) {
    return new IdentityProofClient_Factory(apiProvider, sodiumProvider);
  }

  // Calls the constructor with no checks of its own, so null arguments reach IdentityProofClient
  // unchanged.
  public static IdentityProofClient newInstance(LetsTalkhApi api, LazySodiumAndroid sodium) {
    return new IdentityProofClient(api, sodium);
  }
}
