/*
 * Starts LocationService again each time this receiver gets a broadcast, and ignores the intent's
 * contents. It uses startForegroundService, so the platform requires the service to call
 * startForeground promptly.
 */
package com.alvinix.alvinix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Receives the "restartservice" broadcast that LocationService sends from onDestroy and starts it again.
 */
class RestartBackgroundService : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
    }
}
