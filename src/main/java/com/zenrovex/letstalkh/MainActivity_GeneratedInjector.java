/*
 * ActivityC implements this method, so each MainActivity is filled from the activity component.
 */
package com.zenrovex.letstalkh;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
