/*
 * Creates CallUiController objects, which take no dependencies; get() builds a new one on each
 * call.
 */
package com.zenrovex.letstalkh.call;

import dagger.internal.Factory;

public final class CallUiController_Factory implements Factory<CallUiController> {
  @Override
  public CallUiController get() {
    return newInstance();
  }

  public static CallUiController_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CallUiController newInstance() {
    return new CallUiController();
  }

  /**
   * The holder class delays creating the shared factory until create() first runs, relying on JVM
   * class initialization.
   */
  private static final class InstanceHolder {
    static final CallUiController_Factory INSTANCE = new CallUiController_Factory();
  }
}
