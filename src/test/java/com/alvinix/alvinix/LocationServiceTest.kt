/*
 * Robolectric tests for LocationService against a local LocationServer. Before each test, the user
 * id, token, phone and driver flag are seeded into the preferences file that the service reads,
 * and fine location is granted. record swaps the fused client for a dynamic proxy that logs which
 * client methods receive the service's callback. send feeds a fix into that callback and polls for
 * a condition, then drains the main looper so that posted notification updates run. Most checks
 * read the title and first action of the last foreground notification.
 */
package com.alvinix.alvinix

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification
import android.app.NotificationManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import java.lang.reflect.Proxy
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import server.LocationServer

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocationServer()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)

    @Before
    fun setUp() {
        // Keys carry the flutter. prefix; the user id is stored as a Long, and
        // sendsFixesAndShowsServerState expects it at the server as "42".
        prefs.edit().putLong("flutter.auth_user_id", 42).putString("flutter.auth_user_token", "tok")
            .putString("flutter.auth_user_phone", "555").putBoolean("flutter.auth_is_driver", true).commit()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Each test gets a running server, which tearDown stops again.
        server.start()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * create() runs onCreate, which posts the foreground notification that the tests inspect.
     */
    private fun start() = Robolectric.buildService(LocationService::class.java).create()

    private fun shown(service: LocationService): List<Any?> {
        val notification = shadowOf(service).lastForegroundNotification
        // The second element is null when the notification has no action.
        return listOf(notification.extras.getString(Notification.EXTRA_TITLE), notification.actions?.get(0)?.title?.toString())
    }

    // Plays Play services' client: records each call made with the service's callback.
    private fun record(service: LocationService): List<String> {
        val calls = ArrayList<String>()
        service.fusedClient = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
            if (service.locationCallback in args) calls.add(method.name)
            null
        } as FusedLocationProviderClient
        return calls
    }

    private fun send(service: LocationService, latitude: Double, until: () -> Boolean) {
        val location = Location("fused")
        location.latitude = latitude
        location.longitude = 29.0
        service.locationCallback.onLocationResult(LocationResult.create(listOf(location)))
        // Fails if the condition is not met within 10 s, polling every 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!until()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // The upload posts updateNotification to the main looper, and that runnable only runs when
        // the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsInForegroundAndRequestsUpdatesOnlyWithPermission() {
        val service = start().get()
        assertEquals(listOf("Eko Puan: KONUM GÖNDERİLİYOR", "KONUMU KAPAT"), shown(service))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.notification_icon, notification.smallIcon.resId)
        // The action's PendingIntent must be immutable.
        assertTrue(notification.actions[0].actionIntent.isImmutable)
        val calls = record(service)
        // requestLocationUpdates always removes existing updates first and requests new ones only
        // with fine location granted, which gives remove, then remove and request.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        service.requestLocationUpdates()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        service.requestLocationUpdates()
        assertEquals(listOf("removeLocationUpdates", "removeLocationUpdates", "requestLocationUpdates"), calls)
    }

    @Test
    fun createsChannelOnApi26() {
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK_INT to 26 makes onCreate create the notification channel; the finally
        // restores the real level so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
        try {
            start()
            assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("com.alvinix.alvinix/locationChannel"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun stopsWithoutUser() {
        // Without a stored user id, the service stops itself during onCreate.
        prefs.edit().remove("flutter.auth_user_id").commit()
        assertTrue(shadowOf(start().get()).isStoppedBySelf)
    }

    // The device's geocoding service, which names the street of every fix.
    @Implements(Geocoder::class)
    class StreetGeocoder {
        /**
         * Every lookup yields one address with a fixed thoroughfare, so the street field sent to
         * the server is predictable.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
            listOf(Address(Locale.US).apply { thoroughfare = "Cumhuriyet Caddesi" })
    }

    @Test
    @Config(shadows = [StreetGeocoder::class])
    fun sendsFixesAndShowsServerState() {
        val service = start().get()
        service.baseUrl = server.baseUrl
        // Street lookup is switched on here so that the fix carries the shadowed street.
        service.resolveStreetName = true
        server.inventory.add(LocationServer.Point(41.0, 29.0, 50f))
        // A fix on the inventory point makes the server answer state 3, whose notification has no
        // action.
        send(service, 41.0) { service.currentState == 3 }
        val fix = server.fixes[0]
        // The server sees the bearer token, the phone, the user id as text, the driver flag as a
        // JSON boolean and the street.
        assertEquals(listOf("Bearer tok", "555", "42", true, "Cumhuriyet Caddesi"),
            listOf("authorization", "phone", "user_id", "is_driver", "street").map(fix::get))
        assertEquals(listOf("Eko Puan: OTOMATİK TOPLAMA YAPILIYOR", null), shown(service))
        // With no working hours, the same fix yields state 2.
        server.workingHours = IntRange.EMPTY
        send(service, 41.0) { service.currentState == 2 }
        assertEquals(listOf("Eko Puan: DURDURULDU", null), shown(service))
    }

    @Test
    fun failedUploadKeepsState() {
        val service = start().get()
        service.baseUrl = server.baseUrl
        server.stop()
        // With the server stopped, the upload throws, and the wait ends once that error is logged
        // with its exception; currentState must still be 1.
        send(service, 41.0) { ShadowLog.getLogsForTag("EkoPuanLocation").any { it.throwable != null } }
        assertEquals(1, service.currentState)
    }

    @Test
    fun followsLocationSetting() {
        val service = start().get()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        // Turning location off and then reporting availability switches the notification to the
        // location-off title with a turn-on action; turning it back on restores the start
        // notification.
        manager.setLocationEnabled(false)
        service.locationCallback.onLocationAvailability(LocationAvailability.zza)
        assertEquals(listOf("Eko Puan: KONUM KAPALI", "KONUMU AÇ"), shown(service))
        manager.setLocationEnabled(true)
        service.locationCallback.onLocationAvailability(LocationAvailability.zza)
        assertEquals(listOf("Eko Puan: KONUM GÖNDERİLİYOR", "KONUMU KAPAT"), shown(service))
    }

    @Test
    fun restartsAfterDestroy() {
        val controller = start()
        val calls = record(controller.get())
        // Destroying removes location updates once and sends the restart broadcast; after idling,
        // RestartBackgroundService has started LocationService again.
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("removeLocationUpdates"), calls)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
