/*
 * Fills a CallActionReceiver's calls field with a VoiceCallManager from a Provider. create wraps
 * the Provider, and injectMembers asks it for one instance each time a receiver is injected.
 */
package com.zenrovex.letstalkh.call;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class CallActionReceiver_MembersInjector implements MembersInjector<CallActionReceiver> {
  private final Provider<VoiceCallManager> callsProvider;

  private CallActionReceiver_MembersInjector(Provider<VoiceCallManager> callsProvider) {
    this.callsProvider = callsProvider;
  }

  @Override
  public void injectMembers(CallActionReceiver instance) {
    // The Provider is read afresh on every injection rather than once in the constructor.
    injectCalls(instance, callsProvider.get());
  }

  public static MembersInjector<CallActionReceiver> create(
      Provider<VoiceCallManager> callsProvider) {
    return new CallActionReceiver_MembersInjector(callsProvider);
  }

  public static void injectCalls(CallActionReceiver instance, VoiceCallManager calls) {
    instance.calls = calls;
  }
}
