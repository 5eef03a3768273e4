/*
 * Declares one method that injects the fields of a given MessageNotificationActionReceiver.
 */
package com.zenrovex.letstalkh.service;

public interface MessageNotificationActionReceiver_GeneratedInjector {
  void injectMessageNotificationActionReceiver(
      MessageNotificationActionReceiver messageNotificationActionReceiver);
}
