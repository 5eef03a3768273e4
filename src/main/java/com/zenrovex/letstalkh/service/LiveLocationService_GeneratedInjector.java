/*
 * Declares one method that injects the fields of a given LiveLocationService.
 */
package com.zenrovex.letstalkh.service;

public interface LiveLocationService_GeneratedInjector {
  void injectLiveLocationService(LiveLocationService liveLocationService);
}
