/*
 * Builds GroupCallViewModel instances for Dagger from a single GroupCallManager provider, which
 * create() stores and get() reads once per call.
 */
package com.zenrovex.letstalkh.ui.screens.call;

import com.zenrovex.letstalkh.call.GroupCallManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupCallViewModel_Factory implements Factory<GroupCallViewModel> {
  private final Provider<GroupCallManager> managerProvider;

  private GroupCallViewModel_Factory(Provider<GroupCallManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  @Override
  public GroupCallViewModel get() {
    // The manager is fetched again on every get(), so whether view models share it depends on how
    // the manager is scoped.
    return newInstance(managerProvider.get());
  }

  public static GroupCallViewModel_Factory create(Provider<GroupCallManager> managerProvider) {
    return new GroupCallViewModel_Factory(managerProvider);
  }

  /**
   * Lets callers that already hold a manager build the view model directly.
   */
  public static GroupCallViewModel newInstance(GroupCallManager manager) {
    return new GroupCallViewModel(manager);
  }
}
