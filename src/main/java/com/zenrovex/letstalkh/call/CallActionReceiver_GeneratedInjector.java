/*
 * Lets a component inject dependencies into an existing CallActionReceiver instance.
 */
package com.zenrovex.letstalkh.call;

public interface CallActionReceiver_GeneratedInjector {
  void injectCallActionReceiver(CallActionReceiver callActionReceiver);
}
