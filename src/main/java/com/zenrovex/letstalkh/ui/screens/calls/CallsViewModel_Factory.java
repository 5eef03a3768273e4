/*
 * Builds CallsViewModel instances. create wraps five providers in a factory, and each get() draws
 * one value from every provider and hands them to newInstance in constructor order. Unlike the
 * detail screen's factory it takes no SavedStateHandle; SecurePreferences is passed instead.
 */
package com.zenrovex.letstalkh.ui.screens.calls;

import android.content.Context;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.db.entities.CallDao;
import com.zenrovex.letstalkh.data.group.GroupDao;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallsViewModel_Factory implements Factory<CallsViewModel> {
  private final Provider<CallDao> callDaoProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<Context> contextProvider;

  private CallsViewModel_Factory(Provider<CallDao> callDaoProvider,
      Provider<ContactDao> contactDaoProvider,
      Provider<SecurePreferences> securePreferencesProvider, Provider<GroupDao> groupDaoProvider,
      Provider<Context> contextProvider) {
    this.callDaoProvider = callDaoProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public CallsViewModel get() {
    // Providers are queried on every call. Each new view model may or may not share DAOs,
    // preferences and context with others, depending on how those providers are scoped.
    return newInstance(callDaoProvider.get(), contactDaoProvider.get(), securePreferencesProvider.get(), groupDaoProvider.get(), contextProvider.get());
  }

  public static CallsViewModel_Factory create(Provider<CallDao> callDaoProvider,
      Provider<ContactDao> contactDaoProvider,
      Provider<SecurePreferences> securePreferencesProvider, Provider<GroupDao> groupDaoProvider,
      Provider<Context> contextProvider) {
    return new CallsViewModel_Factory(callDaoProvider, contactDaoProvider, securePreferencesProvider, groupDaoProvider, contextProvider);
  }

  public static CallsViewModel newInstance(CallDao callDao, ContactDao contactDao,
      SecurePreferences securePreferences, GroupDao groupDao, Context context) {
    // Keep this argument order in step with CallsViewModel's constructor if that signature
    // changes.
    return new CallsViewModel(callDao, contactDao, securePreferences, groupDao, context);
  }
}
