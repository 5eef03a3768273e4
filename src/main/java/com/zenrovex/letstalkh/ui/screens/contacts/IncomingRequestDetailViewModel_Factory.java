/*
 * Creates IncomingRequestDetailViewModel for Dagger from six providers. get reads a saved state
 * handle, a request DAO, a contact DAO, an API client, secure preferences and a chat repository in
 * the constructor's parameter order. newInstance then passes them straight to the constructor.
 */
package com.zenrovex.letstalkh.ui.screens.contacts;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IncomingRequestDetailViewModel_Factory implements Factory<IncomingRequestDetailViewModel> {
  /**
   * The saved state handle comes through a provider like the other dependencies, so each view
   * model gets whatever handle that provider returns when the view model is built.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ContactRequestDao> requestDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  /**
   * Private, so create is the single entry point. It only stores the providers and resolves none
   * of them.
   */
  private IncomingRequestDetailViewModel_Factory(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRequestDao> requestDaoProvider, Provider<ContactDao> contactDaoProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.requestDaoProvider = requestDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.apiProvider = apiProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public IncomingRequestDetailViewModel get() {
    // A new view model is built on every call. If any provider throws, construction stops before
    // the constructor runs.
    return newInstance(savedStateHandleProvider.get(), requestDaoProvider.get(), contactDaoProvider.get(), apiProvider.get(), securePreferencesProvider.get(), chatRepositoryProvider.get());
  }

  /**
   * Each call returns a separate factory.
   */
  public static IncomingRequestDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRequestDao> requestDaoProvider, Provider<ContactDao> contactDaoProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> securePreferencesProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new IncomingRequestDetailViewModel_Factory(savedStateHandleProvider, requestDaoProvider, contactDaoProvider, apiProvider, securePreferencesProvider, chatRepositoryProvider);
  }

  /**
   * Static, so the view model can be built from dependencies that are already resolved, bypassing
   * the providers.
   */
  public static IncomingRequestDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      ContactRequestDao requestDao, ContactDao contactDao, LetsTalkhApi api,
      SecurePreferences securePreferences, ChatRepository chatRepository) {
    return new IncomingRequestDetailViewModel(savedStateHandle, requestDao, contactDao, api, securePreferences, chatRepository);
  }
}
