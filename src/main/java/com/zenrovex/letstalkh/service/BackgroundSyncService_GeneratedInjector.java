/*
 * Declares one method that injects the fields of a given BackgroundSyncService.
 */
package com.zenrovex.letstalkh.service;

public interface BackgroundSyncService_GeneratedInjector {
  void injectBackgroundSyncService(BackgroundSyncService backgroundSyncService);
}
