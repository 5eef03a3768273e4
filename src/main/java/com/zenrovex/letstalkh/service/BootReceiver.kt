/*
 * Starts BackgroundSyncService after the device finishes booting or after this app is updated, and
 * only logs other actions. Failures are caught here too. startService itself returns early for
 * installs that are not registered.
 */
package com.zenrovex.letstalkh.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d("BootReceiver", "Received action: $action")

        when (action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                try {
                    // Start the Foreground Service upon boot or app upgrade
                    BackgroundSyncService.startService(context)
                } catch (e: Exception) {
                    Log.e("BootReceiver", "Failed to start BackgroundSyncService on boot/restart", e)
                }
            }
        }
    }
}
