/*
 * Builds AddMembersViewModel instances for Dagger. create() stores four providers, for the saved
 * state handle, contact DAO, group repository and secure preferences. Each get() takes one value
 * from every provider and passes them to newInstance, which calls the constructor directly. Each
 * get() yields a fresh view model, while whether the dependencies are shared depends on how their
 * providers are scoped.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AddMembersViewModel_Factory implements Factory<AddMembersViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private AddMembersViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactDao> contactDaoProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.securePreferencesProvider = securePreferencesProvider;
  }

  @Override
  public AddMembersViewModel get() {
    // Arguments follow the constructor's order. The four types all differ, so reordering them here
    // would fail to compile rather than mix up values.
    return newInstance(savedStateHandleProvider.get(), contactDaoProvider.get(), groupRepositoryProvider.get(), securePreferencesProvider.get());
  }

  public static AddMembersViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<ContactDao> contactDaoProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SecurePreferences> securePreferencesProvider) {
    return new AddMembersViewModel_Factory(savedStateHandleProvider, contactDaoProvider, groupRepositoryProvider, securePreferencesProvider);
  }

  /**
   * Lets code that already holds the four dependencies build the view model without providers.
   */
  public static AddMembersViewModel newInstance(SavedStateHandle savedStateHandle,
      ContactDao contactDao, GroupRepository groupRepository,
      SecurePreferences securePreferences) {
    return new AddMembersViewModel(savedStateHandle, contactDao, groupRepository, securePreferences);
  }
}
