/*
 * Builds CallDetailViewModel instances for Dagger. The private constructor only stores five
 * providers, so callers obtain the factory through create. Each get() call then pulls one value
 * from every provider and passes them to newInstance in a fixed order. newInstance can also be
 * called directly when the saved state, the three DAOs and the context are already at hand.
 */
package com.zenrovex.letstalkh.ui.screens.calls;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.db.entities.CallDao;
import com.zenrovex.letstalkh.data.group.GroupDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallDetailViewModel_Factory implements Factory<CallDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<CallDao> callDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<Context> contextProvider;

  private CallDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<CallDao> callDaoProvider, Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.callDaoProvider = callDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public CallDetailViewModel get() {
    // Every call asks each provider again. Whether two view models share a DAO or the context
    // therefore depends on how those providers are scoped, not on this factory.
    return newInstance(savedStateHandleProvider.get(), callDaoProvider.get(), contactDaoProvider.get(), groupDaoProvider.get(), contextProvider.get());
  }

  public static CallDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<CallDao> callDaoProvider,
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider,
      Provider<Context> contextProvider) {
    return new CallDetailViewModel_Factory(savedStateHandleProvider, callDaoProvider, contactDaoProvider, groupDaoProvider, contextProvider);
  }

  /**
   * The arguments are passed straight through in the order the CallDetailViewModel constructor
   * expects, so the two must change together.
   */
  public static CallDetailViewModel newInstance(SavedStateHandle savedStateHandle, CallDao callDao,
      ContactDao contactDao, GroupDao groupDao, Context context) {
    return new CallDetailViewModel(savedStateHandle, callDao, contactDao, groupDao, context);
  }
}
