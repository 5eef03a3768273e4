/*
 * Builds NewGroupViewModel instances for dependency injection. The factory holds one provider per
 * constructor dependency, and each get() call resolves all four and passes the results, in
 * constructor order, to newInstance. create only stores the providers in a new factory.
 * newInstance is the plain constructor call, used both by get() and by callers that already hold
 * the dependencies.
 */
package com.zenrovex.letstalkh.ui.screens.group;

import com.zenrovex.letstalkh.data.contacts.ContactDao;
import com.zenrovex.letstalkh.data.repository.GroupRepository;
import com.zenrovex.letstalkh.media.GroupPhotoUploader;
import com.zenrovex.letstalkh.security.SecurePreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NewGroupViewModel_Factory implements Factory<NewGroupViewModel> {
  // Providers are stored rather than values, so each dependency is resolved when get() runs, not
  // when the factory is built.
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<GroupPhotoUploader> photoUploaderProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private NewGroupViewModel_Factory(Provider<ContactDao> contactDaoProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<GroupPhotoUploader> photoUploaderProvider,
      Provider<SecurePreferences> securePreferencesProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.photoUploaderProvider = photoUploaderProvider;
    this.securePreferencesProvider = securePreferencesProvider;
  }

  @Override
  public NewGroupViewModel get() {
    // Every call yields a new view model; each provider's own scope decides whether the four
    // dependencies are fresh or shared between those view models.
    return newInstance(contactDaoProvider.get(), groupRepositoryProvider.get(), photoUploaderProvider.get(), securePreferencesProvider.get());
  }

  public static NewGroupViewModel_Factory create(Provider<ContactDao> contactDaoProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<GroupPhotoUploader> photoUploaderProvider,
      Provider<SecurePreferences> securePreferencesProvider) {
    return new NewGroupViewModel_Factory(contactDaoProvider, groupRepositoryProvider, photoUploaderProvider, securePreferencesProvider);
  }

  public static NewGroupViewModel newInstance(ContactDao contactDao, GroupRepository groupRepository,
      GroupPhotoUploader photoUploader, SecurePreferences securePreferences) {
    return new NewGroupViewModel(contactDao, groupRepository, photoUploader, securePreferences);
  }
}
