/*
 * Builds ChatPrivacyViewModel instances from three providers: secure preferences, the contact DAO
 * and an Android Context. create stores the providers, and get draws one value from each and
 * passes them to newInstance, which calls the constructor directly.
 */
package com.zenrovex.letstalkh.ui.components;

import android.content.Context;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatPrivacyViewModel_Factory implements Factory<ChatPrivacyViewModel> {
  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<Context> contextProvider;

  /**
   * The constructor is private, so create is how the factory is built. The providers are kept
   * exactly as given.
   */
  private ChatPrivacyViewModel_Factory(Provider<SecurePreferences> preferencesProvider,
      Provider<ContactDao> contactDaoProvider, Provider<Context> contextProvider) {
    this.preferencesProvider = preferencesProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatPrivacyViewModel get() {
    // Fresh values are drawn on every call in the constructor's order: preferences, contacts,
    // context. Any sharing of these dependencies comes from each provider's own scoping.
    return newInstance(preferencesProvider.get(), contactDaoProvider.get(), contextProvider.get());
  }

  public static ChatPrivacyViewModel_Factory create(
      Provider<SecurePreferences> preferencesProvider, Provider<ContactDao> contactDaoProvider,
      Provider<Context> contextProvider) {
    return new ChatPrivacyViewModel_Factory(preferencesProvider, contactDaoProvider, contextProvider);
  }

  public static ChatPrivacyViewModel newInstance(SecurePreferences preferences,
      ContactDao contactDao, Context context) {
    return new ChatPrivacyViewModel(preferences, contactDao, context);
  }
}
