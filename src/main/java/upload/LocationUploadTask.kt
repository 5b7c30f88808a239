/*
 * Sends one location fix to the base URL of the service plus "location" as a JSON POST with a
 * bearer token, then reads an integer state from the JSON answer. The new state goes into the
 * currentState field that LocationService shares. The notification rebuild is posted to the main
 * thread, whatever thread runs this task. Any failure, from connecting to parsing the answer, is
 * logged and leaves currentState untouched.
 */
package upload

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.alvinix.alvinix.LocationService

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * POSTs one fix to the server; the state in its answer updates the service's notification.
 */
class LocationUploadTask(
    val location: Location,
    val streetName: String,
    val service: LocationService,
    val token: String,
    val phone: String,
    val userId: String,
    val isDriver: String
) : Runnable {

    override fun run() {
        try {
            val body = JSONObject()
            body.put("user_id", userId)
            body.put("phone", phone)
            // toBoolean is true only for "true" in any letter case, so "1" or "yes" are sent as
            // false.
            body.put("is_driver", isDriver.toBoolean())
            body.put("latitude", location.latitude)
            body.put("longitude", location.longitude)
            body.put("street", streetName)

            // baseUrl must end with a slash, because "location" is appended to it as-is.
            val connection = URL(service.baseUrl + "location").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading the input stream throws for error statuses, and the catch below logs it; an
            // answer without an integer "state" also throws there.
            val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })

            // The notification is only rebuilt when the server reports a new state.
            val state = answer.getInt("state")
            if (state != service.currentState) {
                service.currentState = state
                Handler(Looper.getMainLooper()).post { service.updateNotification() }
            }
        }
        catch (e: Exception) {
            // Every failure ends up here, so the state and the notification keep their last
            // values.
            Log.e("EkoPuanLocation", "Location upload failed", e)
        }
    }
}
