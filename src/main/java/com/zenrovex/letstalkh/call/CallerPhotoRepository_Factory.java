/*
 * Builds CallerPhotoRepository objects from a Context, an API client, SecurePreferences, a
 * ContactDao source and a Coil ImageLoader. get() resolves four of the Providers at once. It hands
 * the ContactDao Provider itself to the repository, so the DAO is fetched only when the repository
 * asks for it.
 */
package com.zenrovex.letstalkh.call;

import android.content.Context;

import coil.ImageLoader;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallerPhotoRepository_Factory implements Factory<CallerPhotoRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<ContactDao> contactsProvider;

  private final Provider<ImageLoader> imagesProvider;

  private CallerPhotoRepository_Factory(Provider<Context> contextProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> preferencesProvider,
      Provider<ContactDao> contactsProvider,
      Provider<ImageLoader> imagesProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.preferencesProvider = preferencesProvider;
    this.contactsProvider = contactsProvider;
    this.imagesProvider = imagesProvider;
  }

  @Override
  public CallerPhotoRepository get() {
    // contactsProvider is passed unresolved and fills the javax.inject.Provider parameter of
    // newInstance, so no ContactDao is created here.
    return newInstance(contextProvider.get(), apiProvider.get(), preferencesProvider.get(), contactsProvider, imagesProvider.get());
  }

  public static CallerPhotoRepository_Factory create(Provider<Context> contextProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> preferencesProvider,
      Provider<ContactDao> contactsProvider,
      Provider<ImageLoader> imagesProvider) {
    return new CallerPhotoRepository_Factory(contextProvider, apiProvider, preferencesProvider, contactsProvider, imagesProvider);
  }

  /**
   * Takes contacts as a Provider rather than a ContactDao, so direct callers must pass a source,
   * not a DAO instance.
   */
  public static CallerPhotoRepository newInstance(Context context, LetsTalkhApi api,
      SecurePreferences preferences, javax.inject.Provider<ContactDao> contacts,
      ImageLoader images) {
    return new CallerPhotoRepository(context, api, preferences, contacts, images);
  }
}
