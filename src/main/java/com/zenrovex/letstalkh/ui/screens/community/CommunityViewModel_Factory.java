/*
 * Builds CommunityViewModel instances from five providers stored at creation through create. Each
 * get() resolves the saved state, API, contact DAO and preferences at once. The group repository
 * is passed as a Lazy wrapper instead, so it is not built with the view model. newInstance takes
 * the same values and forwards them in constructor order.
 */
package com.zenrovex.letstalkh.ui.screens.community;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CommunityViewModel_Factory implements Factory<CommunityViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<GroupRepository> groupsProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private CommunityViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<GroupRepository> groupsProvider,
      Provider<ContactDao> contactDaoProvider, Provider<SecurePreferences> preferencesProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.apiProvider = apiProvider;
    this.groupsProvider = groupsProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public CommunityViewModel get() {
    // DoubleCheck.lazy defers the GroupRepository lookup until the view model first calls get() on
    // the Lazy. It then returns that same instance on later calls. A fresh Lazy is made per view
    // model, so the caching holds within one instance only.
    return newInstance(savedStateHandleProvider.get(), apiProvider.get(), DoubleCheck.lazy(groupsProvider), contactDaoProvider.get(), preferencesProvider.get());
  }

  public static CommunityViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<GroupRepository> groupsProvider, Provider<ContactDao> contactDaoProvider,
      Provider<SecurePreferences> preferencesProvider) {
    return new CommunityViewModel_Factory(savedStateHandleProvider, apiProvider, groupsProvider, contactDaoProvider, preferencesProvider);
  }

  /**
   * The groups parameter is a Lazy, so a direct caller must supply its own wrapper rather than a
   * repository.
   */
  public static CommunityViewModel newInstance(SavedStateHandle savedStateHandle,
      LetsTalkhApi api, Lazy<GroupRepository> groups, ContactDao contactDao,
      SecurePreferences preferences) {
    return new CommunityViewModel(savedStateHandle, api, groups, contactDao, preferences);
  }
}
