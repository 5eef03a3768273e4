/*
 * Lets a component inject dependencies into an existing CallAnswerActivity instance.
 */
package com.zenrovex.letstalkh.call;

public interface CallAnswerActivity_GeneratedInjector {
  void injectCallAnswerActivity(CallAnswerActivity callAnswerActivity);
}
