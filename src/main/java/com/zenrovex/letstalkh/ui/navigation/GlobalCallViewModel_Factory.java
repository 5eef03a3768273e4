/*
 * Supplies GlobalCallViewModel objects from a CallSignalingCoordinator provider and a
 * CallUiController provider: create() wraps both providers, and get() resolves them and hands them
 * to newInstance(), which calls the constructor.
 */
package com.zenrovex.letstalkh.ui.navigation;

import com.zenrovex.letstalkh.call.CallUiController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GlobalCallViewModel_Factory implements Factory<GlobalCallViewModel> {
  private final Provider<CallSignalingCoordinator> signalingProvider;

  private final Provider<CallUiController> callUiProvider;

  private GlobalCallViewModel_Factory(Provider<CallSignalingCoordinator> signalingProvider,
      Provider<CallUiController> callUiProvider) {
    this.signalingProvider = signalingProvider;
    this.callUiProvider = callUiProvider;
  }

  @Override
  public GlobalCallViewModel get() {
    // Each call resolves both providers anew and builds a new view model; this factory keeps
    // nothing between calls.
    return newInstance(signalingProvider.get(), callUiProvider.get());
  }

  public static GlobalCallViewModel_Factory create(
      Provider<CallSignalingCoordinator> signalingProvider,
      Provider<CallUiController> callUiProvider) {
    return new GlobalCallViewModel_Factory(signalingProvider, callUiProvider);
  }

  public static GlobalCallViewModel newInstance(CallSignalingCoordinator signaling,
      CallUiController callUi) {
    return new GlobalCallViewModel(signaling, callUi);
  }
}
