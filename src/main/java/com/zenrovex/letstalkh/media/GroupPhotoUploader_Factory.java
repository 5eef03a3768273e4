/*
 * Builds a GroupPhotoUploader from three providers: a Context, the LetsTalkhApi and
 * SecurePreferences. create only wraps the providers without resolving them. get resolves each one
 * in constructor order and passes the results to newInstance, which calls the constructor
 * directly.
 */
package com.zenrovex.letstalkh.media;

import android.content.Context;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupPhotoUploader_Factory implements Factory<GroupPhotoUploader> {
  private final Provider<Context> contextProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private GroupPhotoUploader_Factory(Provider<Context> contextProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public GroupPhotoUploader get() {
    // Each call resolves all three providers afresh and builds a new uploader. Whether the
    // dependencies themselves are shared depends on how those providers are scoped.
    return newInstance(contextProvider.get(), apiProvider.get(), preferencesProvider.get());
  }

  public static GroupPhotoUploader_Factory create(Provider<Context> contextProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> preferencesProvider) {
    return new GroupPhotoUploader_Factory(contextProvider, apiProvider, preferencesProvider);
  }

  public static GroupPhotoUploader newInstance(Context context, LetsTalkhApi api,
      SecurePreferences preferences) {
    return new GroupPhotoUploader(context, api, preferences);
  }
}
