// Stand-in for the geolocator plugin's location service: only its log tag.
package com.baseflow.geolocator

object GeolocatorLocationService {
    const val t = "GeolocatorLocationService"
}
