/*
 * Declares one method that injects the fields of a given ChatBackupJob.
 */
package com.zenrovex.letstalkh.service;

public interface ChatBackupJob_GeneratedInjector {
  void injectChatBackupJob(ChatBackupJob chatBackupJob);
}
