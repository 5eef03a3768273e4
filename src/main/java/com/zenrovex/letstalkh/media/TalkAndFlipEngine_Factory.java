/*
 * Produces TalkAndFlipEngine instances from a Context, SecurePreferences and an OkHttpClient.
 * create only stores the three providers. get resolves them in constructor order and passes them
 * to newInstance, which invokes the engine constructor.
 */
package com.zenrovex.letstalkh.media;

import android.content.Context;

import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class TalkAndFlipEngine_Factory implements Factory<TalkAndFlipEngine> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private TalkAndFlipEngine_Factory(Provider<Context> contextProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public TalkAndFlipEngine get() {
    // A new engine is built on every call. Callers that want one shared engine must rely on
    // scoping applied outside this class, since nothing here caches the result.
    return newInstance(contextProvider.get(), securePreferencesProvider.get(), httpClientProvider.get());
  }

  public static TalkAndFlipEngine_Factory create(Provider<Context> contextProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new TalkAndFlipEngine_Factory(contextProvider, securePreferencesProvider, httpClientProvider);
  }

  public static TalkAndFlipEngine newInstance(Context context,
      SecurePreferences securePreferences, OkHttpClient httpClient) {
    return new TalkAndFlipEngine(context, securePreferences, httpClient);
  }
}
