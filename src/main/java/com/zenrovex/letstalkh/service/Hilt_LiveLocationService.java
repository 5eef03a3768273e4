/*
 * Wires LiveLocationService into Hilt. The component comes from one ServiceComponentManager
 * created on first use and is cast to the generated injector, which fills this service's fields.
 * The injected flag lets inject run its body only on the first call.
 */
package com.zenrovex.letstalkh.service;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of the @AndroidEntryPoint LiveLocationService: onCreate fills its fields from the
 * application's ServiceC component (LiveLocationService_GeneratedInjector) before the service
 * runs.
 */
public abstract class Hilt_LiveLocationService extends Service implements GeneratedComponentManagerHolder {
  /**
   * Volatile so that a reader outside the synchronized block never sees a partly constructed
   * manager.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // inject comes first, so fields are ready by the time any subclass code after super.onCreate
    // runs.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((LiveLocationService_GeneratedInjector) this.generatedComponent()).injectLiveLocationService(UnsafeCasts.<LiveLocationService>unsafeCast(this));
    }
  }
}
