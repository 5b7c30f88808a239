// Stand-in for the Google Maps controller's listener interfaces.
package mapview

import android.graphics.Bitmap
import mapmodel.MapMarker

interface MapController {
    interface MarkerClickListener {
        fun onMarkerClick(marker: MapMarker): Boolean
    }

    interface SnapshotListener {
        fun onSnapshot(bitmap: Bitmap?)
    }
}
