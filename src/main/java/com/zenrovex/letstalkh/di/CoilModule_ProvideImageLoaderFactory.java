/*
 * Supplies Coil's ImageLoader from CoilModule, given the application Context, an OkHttpClient and
 * SecurePreferences; get resolves the three providers in that order and passes them to
 * provideImageLoader, whose result is null-checked.
 */
package com.zenrovex.letstalkh.di;

import android.content.Context;
import coil.ImageLoader;
import com.zenrovex.letstalkh.security.SecurePreferences;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;

public final class CoilModule_ProvideImageLoaderFactory implements Factory<ImageLoader> {
  private final Provider<Context> contextProvider;

  /**
   * The OkHttpClient comes from whatever binding the component supplies, so the loader's network
   * stack is chosen outside this class.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private CoilModule_ProvideImageLoaderFactory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<SecurePreferences> securePreferencesProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.securePreferencesProvider = securePreferencesProvider;
  }

  @Override
  public ImageLoader get() {
    return provideImageLoader(contextProvider.get(), okHttpClientProvider.get(), securePreferencesProvider.get());
  }

  public static CoilModule_ProvideImageLoaderFactory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<SecurePreferences> securePreferencesProvider) {
    return new CoilModule_ProvideImageLoaderFactory(contextProvider, okHttpClientProvider, securePreferencesProvider);
  }

  /**
   * A null ImageLoader from CoilModule makes checkNotNullFromProvides throw a
   * NullPointerException, so the failure surfaces when the loader is first requested, not when the
   * factory is created.
   */
  public static ImageLoader provideImageLoader(Context context, OkHttpClient okHttpClient,
      SecurePreferences securePreferences) {
    return Preconditions.checkNotNullFromProvides(CoilModule.INSTANCE.provideImageLoader(context, okHttpClient, securePreferences));
  }
}
