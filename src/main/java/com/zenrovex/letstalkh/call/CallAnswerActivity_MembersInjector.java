/*
 * Fills the two injected fields of a CallAnswerActivity, calls and selfDestruct, from their
 * Providers. create builds the injector once. injectMembers then reads each Provider afresh for
 * every activity it is given and assigns the results through the static inject methods. Those
 * methods can also be called directly with instances the caller already holds.
 */
package com.zenrovex.letstalkh.call;

import com.zenrovex.letstalkh.security.SelfDestructManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class CallAnswerActivity_MembersInjector implements MembersInjector<CallAnswerActivity> {
  private final Provider<VoiceCallManager> callsProvider;

  private final Provider<SelfDestructManager> selfDestructProvider;

  private CallAnswerActivity_MembersInjector(Provider<VoiceCallManager> callsProvider,
      Provider<SelfDestructManager> selfDestructProvider) {
    this.callsProvider = callsProvider;
    this.selfDestructProvider = selfDestructProvider;
  }

  @Override
  public void injectMembers(CallAnswerActivity instance) {
    // Each field is a plain assignment, so whatever a Provider returns, null included, is stored
    // as is.
    injectCalls(instance, callsProvider.get());
    injectSelfDestruct(instance, selfDestructProvider.get());
  }

  public static MembersInjector<CallAnswerActivity> create(Provider<VoiceCallManager> callsProvider,
      Provider<SelfDestructManager> selfDestructProvider) {
    return new CallAnswerActivity_MembersInjector(callsProvider, selfDestructProvider);
  }

  public static void injectCalls(CallAnswerActivity instance, VoiceCallManager calls) {
    instance.calls = calls;
  }

  /**
   * Static, so a component can set the field without going through a Provider.
   */
  public static void injectSelfDestruct(CallAnswerActivity instance,
      SelfDestructManager selfDestruct) {
    instance.selfDestruct = selfDestruct;
  }
}
