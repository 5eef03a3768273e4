package com.zenrovex.letstalkh.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of the @AndroidEntryPoint CallActionReceiver: the first onReceive fills its fields from the
 * application's singleton component (CallActionReceiver_GeneratedInjector), so subclasses call
 * super.onReceive before using them.
 */
public abstract class Hilt_CallActionReceiver extends BroadcastReceiver {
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
          ((CallActionReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectCallActionReceiver(UnsafeCasts.<CallActionReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}
