/*
 * Lets a component inject dependencies into an existing ScreenShareService instance.
 */
package com.zenrovex.letstalkh.call;

public interface ScreenShareService_GeneratedInjector {
  void injectScreenShareService(ScreenShareService screenShareService);
}
