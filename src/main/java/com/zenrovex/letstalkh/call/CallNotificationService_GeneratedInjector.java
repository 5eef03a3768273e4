/*
 * Lets a component inject dependencies into an existing CallNotificationService instance.
 */
package com.zenrovex.letstalkh.call;

public interface CallNotificationService_GeneratedInjector {
  void injectCallNotificationService(CallNotificationService callNotificationService);
}
