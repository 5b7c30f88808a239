// Stand-in for the geolocator plugin's error codes and callback.
package geolocation

/**
 * Only three codes exist here; the plugin's enum has more, such as activityMissing.
 */
enum class LocationError(private val text: String) {
    permissionDenied("User denied permissions to access the device's location."),
    locationServicesDisabled("Location services are disabled."),
    errorWhileAcquiringPosition("An unexpected error occurred while trying to acquire the device's position.");

    fun description() = text
}

interface LocationErrorCallback {
    fun onError(code: LocationError)
}
