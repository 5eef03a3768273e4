/*
 * Builds StatusViewModel instances for Dagger from a StatusRepository provider; create only stores
 * it, and each get asks the provider again and returns a new view model.
 */
package com.zenrovex.letstalkh.ui.screens.status;

import com.zenrovex.letstalkh.data.status.StatusRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StatusViewModel_Factory implements Factory<StatusViewModel> {
  private final Provider<StatusRepository> repositoryProvider;

  private StatusViewModel_Factory(Provider<StatusRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public StatusViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static StatusViewModel_Factory create(Provider<StatusRepository> repositoryProvider) {
    return new StatusViewModel_Factory(repositoryProvider);
  }

  /**
   * Takes a ready repository and skips the provider, for callers that already hold one.
   */
  public static StatusViewModel newInstance(StatusRepository repository) {
    return new StatusViewModel(repository);
  }
}
