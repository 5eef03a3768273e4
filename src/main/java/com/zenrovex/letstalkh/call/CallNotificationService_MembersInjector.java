/*
 * Supplies a CallNotificationService with its VoiceCallManager by writing the callManager field.
 * create stores the Provider, and injectMembers asks it for an instance each time a service is
 * injected.
 */
package com.zenrovex.letstalkh.call;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class CallNotificationService_MembersInjector implements MembersInjector<CallNotificationService> {
  private final Provider<VoiceCallManager> callManagerProvider;

  private CallNotificationService_MembersInjector(
      Provider<VoiceCallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  @Override
  public void injectMembers(CallNotificationService instance) {
    injectCallManager(instance, callManagerProvider.get());
  }

  public static MembersInjector<CallNotificationService> create(
      Provider<VoiceCallManager> callManagerProvider) {
    return new CallNotificationService_MembersInjector(callManagerProvider);
  }

  /**
   * Static, so a component can assign the field directly with a manager it already holds.
   */
  public static void injectCallManager(CallNotificationService instance,
      VoiceCallManager callManager) {
    instance.callManager = callManager;
  }
}
