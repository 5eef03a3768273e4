/*
 * Sets a ScreenShareService's callManager field from a VoiceCallManager Provider. injectMembers
 * reads the Provider anew on every injection and passes the assignment to injectCallManager.
 */
package com.zenrovex.letstalkh.call;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ScreenShareService_MembersInjector implements MembersInjector<ScreenShareService> {
  private final Provider<VoiceCallManager> callManagerProvider;

  private ScreenShareService_MembersInjector(Provider<VoiceCallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  @Override
  public void injectMembers(ScreenShareService instance) {
    injectCallManager(instance, callManagerProvider.get());
  }

  public static MembersInjector<ScreenShareService> create(
      Provider<VoiceCallManager> callManagerProvider) {
    return new ScreenShareService_MembersInjector(callManagerProvider);
  }

  /**
   * Static, so the field can be set directly without the Provider, for example with an instance a
   * component has already resolved.
   */
  public static void injectCallManager(ScreenShareService instance, VoiceCallManager callManager) {
    instance.callManager = callManager;
  }
}
