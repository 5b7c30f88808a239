/*
 * Walk-through that prints the notification's title, text and action at each step of a
 * LocationService run. The steps are: after start, after a fix away from the server's inventory
 * point, after a fix on that point, and after location is switched off. Each step also prints the
 * fixes the server has recorded so far. After destroy, it prints which service the restart
 * broadcast started.
 */
package com.alvinix.alvinix

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.LocationServer

// The start example: Android and Play services' part around LocationService, printing what a user would see.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putLong("flutter.auth_user_id", 7)
            .putString("flutter.auth_user_token", "example-token").putString("flutter.auth_user_phone", "5550001122").commit()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val server = LocationServer()
        server.inventory.add(LocationServer.Point(41.0082, 28.9784, 100f))
        server.start()
        val controller = Robolectric.buildService(LocationService::class.java).create()
        val service = controller.get()
        service.baseUrl = server.baseUrl
        fun show(step: String) {
            val notification = shadowOf(service).lastForegroundNotification
            println("$step: ${notification.extras.getString(Notification.EXTRA_TITLE)} | " +
                "${notification.extras.getString(Notification.EXTRA_TEXT)} | action: ${notification.actions?.get(0)?.title}")
            println("  server recorded: ${server.fixes}")
        }
        show("started")
        // The first fix lies 41.02 − 41.0082 = 0.0118 degrees of latitude north of the point; the
        // second lies on it.
        for ((name, latitude) in listOf("fix away from the inventory point" to 41.02, "fix inside the inventory point" to 41.0082)) {
            val location = Location("fused")
            location.latitude = latitude
            location.longitude = 28.9784
            val recorded = server.fixes.size
            service.locationCallback.onLocationResult(LocationResult.create(listOf(location)))
            // Waits until the server records this fix, then 200 ms more so the upload can read the
            // answer and post the notification update, which idling the main looper then runs.
            while (server.fixes.size == recorded) Thread.sleep(20)
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            show(name)
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // Location off plus an availability callback brings up the location-off notification.
        service.locationCallback.onLocationAvailability(LocationAvailability.zza)
        show("location turned off")
        controller.destroy()
        // Idling delivers the restart broadcast that destroy sent, so the started service can be
        // printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("destroyed; the restart broadcast started: ${shadowOf(app).nextStartedService?.component?.className}")
        server.stop()
    }
}
