/*
 * Runs a foreground service that tracks the device's location and hands each new fix to a
 * background upload task, while keeping an ongoing notification in step with a three-value state
 * and with whether system location is on. onCreate stores the running instance, opens the Flutter
 * preference store and posts the notification, then calls requestLocationUpdates. That call reads
 * the user's credentials and registers locationCallback on the main looper. The callback's results
 * start upload threads, and its availability events refresh the notification. onDestroy clears the
 * instance, unregisters the callback and broadcasts a restart intent.
 */
package com.alvinix.alvinix

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Geocoder
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import upload.LocationUploadTask

class LocationService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy; locationCallback treats null as the signal to
         * unregister itself.
         */
        var instance: LocationService? = null
        /**
         * Read by requestLocationUpdates, where null falls back to 7000 ms.
         */
        var intervalMillis: Int? = 7000
    }
    lateinit var binder: LocationBinder
    var fusedClient: FusedLocationProviderClient? = null
    var resolveStreetName = false
    var prefs: SharedPreferences? = null
    /**
     * Passed to setSmallestDisplacement, in meters, so moves under 3 m produce no fix.
     */
    var minDistance = 3F
    val sendingState = 1
    val stoppedState = 2
    val collectingState = 3
    var locationEnabled = true
    /**
     * Chooses the notification text in updateNotification; only sendingState adds the
     * location-settings action.
     */
    var currentState = sendingState
    var title = ""
    var baseUrl = "https://api.ekopuan.example/"
    var userToken = ""
    var userPhone = ""
    var userId = ""
    var isDriver = ""
    var active = true

    /**
     * Rebuilds the whole notification from currentState and locationEnabled, then calls
     * startForeground again with the same id, which replaces the shown notification instead of
     * adding one.
     */
    fun updateNotification() {

        var title = ""
        var message = ""

        if(currentState == sendingState) {
            if(locationEnabled) {
                title = "Eko Puan: KONUM GÖNDERİLİYOR"
                message = "Mesai saatleri içerisinde çalışırken konum bilgileriniz belediye ile paylaşılır."
            }
            else {
                title = "Eko Puan: KONUM KAPALI"
                message = "Mesai saatleri içerisinde çalışırken konumu ve interneti açmanız gerekiyor."
            }
        }
        else if(currentState == stoppedState) {
            title = "Eko Puan: DURDURULDU"
            message = "Mesai saatleri dışında olduğunuz için konum gönderilmiyor.\nBir hata olduğunu düşünüyorsanız lütfen belediye ile iletişime geçin."
        }
        else if(currentState == collectingState) {
            title = "Eko Puan: OTOMATİK TOPLAMA YAPILIYOR"
            message = "Bu alanda envanter bulunduğundan belirli bir süre sonra otomatik olarak toplanma işlemi gerçekleşecek."
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            // The channel name follows the current local title; the same channel id is registered
            // on each call.
            val mChannel = NotificationChannel("com.alvinix.alvinix/locationChannel", title, importance)
            val vibrate = longArrayOf(0)
            mChannel.vibrationPattern = vibrate
            mChannel.enableVibration(false)
            val notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            notificationManager.createNotificationChannel(mChannel)
        }

        val builder = NotificationCompat.Builder(this, "com.alvinix.alvinix/locationChannel")
        builder.setSmallIcon(R.drawable.notification_icon)
        // Uses the title field, not the local title declared above, so the subtext stays empty
        // unless the field is set.
        builder.setSubText(this.title)
        builder.setContentTitle(title)
        builder.setContentText(message)
        builder.setOnlyAlertOnce(true)
        builder.setOngoing(true)

        if(currentState == sendingState) {
            var flag = PendingIntent.FLAG_IMMUTABLE

            // The settings intent is implicit, so it is immutable on every version; versions before
            // 31 also get one-shot.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                flag = flag or PendingIntent.FLAG_ONE_SHOT
            }
            val intent = Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                flag
            )

            var actionTitle = "KONUMU KAPAT"
            // Only the action label depends on locationEnabled; both labels open the same system
            // location settings screen.
            if(!locationEnabled) {
                actionTitle = "KONUMU AÇ"
            }
            builder.addAction(R.drawable.corner_right_down, actionTitle, pendingIntent)
        }

        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(title)
        bigTextStyle.bigText(message)
        builder.setStyle(bigTextStyle)

        // Only API 27 and above get priority and category; on API 26 the channel importance alone
        // applies.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        }
        val notification = builder.build()
        startForeground(35434212, notification)
    }

    val locationCallback: LocationCallback = object : LocationCallback() {

        override fun onLocationResult(result: LocationResult) { //LocationResult object containing the incoming location data(including latitude and longitude.)
            // Fixes can come in batches, since the max wait time lets the client delay delivery,
            // so only the newest fix is used; an empty list gives null.
            val latestLocation = result.locations
                .takeIf { it.isNotEmpty() }
                ?.let { it[it.size - 1] }

            if(instance == null) {
                fusedClient?.removeLocationUpdates(this)
                return
            } // KONUM GÖNDERİMİ DURDURULDU

            if(latestLocation != null) {
                // Copies the credential fields at the moment the fix arrives, so the upload uses
                // the values read by the most recent requestLocationUpdates call.
                val currentUserToken = userToken
                val currentUserPhone = userPhone
                val currentUserId = userId
                val currentIsDriverStatus = isDriver
                val locationToSend = latestLocation

                Log.d("EkoPuanLocation", "USER ID: $currentUserId")

                var streetName = ""
                // Geocoding runs here on the main looper thread that delivers callbacks; any
                // exception is swallowed and streetName stays empty.
                if(resolveStreetName) {
                    try {
                        val geocoder = Geocoder(applicationContext)
                        val addresses = geocoder.getFromLocation(locationToSend.latitude, locationToSend.longitude,1)
                        if(addresses != null && !addresses.isEmpty()) {
                            if(addresses[0].thoroughfare != null && addresses[0].thoroughfare.length > 0) {
                                streetName = addresses[0].thoroughfare
                            }
                        }
                    }catch ( e : Exception) {}

                    Log.d("STREET NAME", streetName)
                }

                // Each fix starts its own thread, so uploads are not serialized and may overlap.
                val sendLocation = Thread(LocationUploadTask(locationToSend, streetName, this@LocationService, currentUserToken, currentUserPhone, currentUserId, currentIsDriverStatus))
                sendLocation.start()
            }
            else {
                Log.d("EkoPuanLocation", "NULL USER ID: $userId")
            }
        }

        override fun onLocationAvailability(p0: LocationAvailability) {
            // Reads the system location setting directly and does not use the availability flag in
            // the event: LocationManager on API 28 and above, the secure LOCATION_MODE setting
            // below that, with OFF as the default when the setting is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (!locationManager.isLocationEnabled) {
                    locationEnabled = false
                }
                else {
                    locationEnabled = true
                }
            }
            else {
                val locationProviders = Settings.Secure.getInt(
                    contentResolver, Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
                )
                if (locationProviders == Settings.Secure.LOCATION_MODE_OFF) {
                    locationEnabled = false
                }
                else {
                    locationEnabled = true
                }
            }

            updateNotification()

        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        binder = LocationBinder()

        // The Flutter shared_preferences store, whose keys carry the "flutter." prefix used in
        // requestLocationUpdates.
        prefs = getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )
        fusedClient = LocationServices.getFusedLocationProviderClient(this)

        // Posting the notification before requesting updates puts the service in the foreground
        // even if requestLocationUpdates then calls stopSelf.
        updateNotification()

        requestLocationUpdates()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()

        instance = null
        fusedClient?.removeLocationUpdates(locationCallback)
        val intent = Intent()
        // An explicit broadcast to RestartBackgroundService, sent on every destroy, including one
        // caused by stopSelf.
        intent.action = "restartservice"
        intent.setClass(this, RestartBackgroundService::class.java)
        this.sendBroadcast(intent)
    }

    /**
     * Carries no methods, so a bound client gets only the connection.
     */
    class LocationBinder : Binder()

    fun requestLocationUpdates() {
        /**
         * Removing the callback first means repeated calls re-register it once, with the new
         * interval and distance.
         */
        fusedClient?.removeLocationUpdates(locationCallback)

        val interval:Long = intervalMillis?.toLong() ?: 7000
        val locationRequest = LocationRequest.create()
        Log.d("EkoPuanLocation", "Request Location Updates Smallest Diff: $minDistance Interval:$interval")

        /**
         * With the default 7000 the target interval is 8000 ms and the fastest accepted interval
         * is 7000 ms. Fixes may be batched up to 2000 ms.
         */
        locationRequest.setInterval(1000L + interval)
        locationRequest.setFastestInterval(interval)
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        locationRequest.setMaxWaitTime(1000L * 2)
        locationRequest.setSmallestDisplacement(minDistance)
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        /**
         * If prefs is null, toString gives "null"; a missing id key gives the default 0, so userId
         * becomes "0".
         */
        userToken = prefs?.getString("flutter.auth_user_token", "").toString()
        userPhone = prefs?.getString("flutter.auth_user_phone", "").toString()
        isDriver = prefs?.getBoolean("flutter.auth_is_driver", false).toString()
        userId = prefs?.getLong("flutter.auth_user_id", 0).toString()

        /**
         * Either case stops the service without registering for updates.
         */
        if(userId == 0.toString() || userId == "null") {
            stopSelf()
        }
        else {
            // Only fine location is checked; without it nothing is registered, and the service
            // stays in the foreground with no updates.
            if (permission == PERMISSION_GRANTED) {
                fusedClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            }
        }
    }
}
