/*
 * Supplies the application-wide CoroutineScope from AppModule's INSTANCE and rejects a null result
 * through Dagger's Preconditions.
 */
package com.zenrovex.letstalkh.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import kotlinx.coroutines.CoroutineScope;

public final class AppModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideApplicationScope();
  }

  public static AppModule_ProvideApplicationScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideApplicationScope() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideApplicationScope());
  }

  /**
   * The nested holder class is initialized only when create first reads it, so every caller shares
   * one factory object; the factory holds no state.
   */
  private static final class InstanceHolder {
    static final AppModule_ProvideApplicationScopeFactory INSTANCE = new AppModule_ProvideApplicationScopeFactory();
  }
}
