package com.zenrovex.letstalkh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of the @AndroidEntryPoint MessageNotificationActionReceiver: the first onReceive fills its fields from the
 * application's singleton component (MessageNotificationActionReceiver_GeneratedInjector), so subclasses call
 * super.onReceive before using them.
 */
public abstract class Hilt_MessageNotificationActionReceiver extends BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((MessageNotificationActionReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectMessageNotificationActionReceiver(UnsafeCasts.<MessageNotificationActionReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}
