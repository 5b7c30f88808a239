// Stand-in for the maps clustering library's renderer and its marker cache.
package clusterview

import clustering.ItemGroup
import mapmodel.MapMarker

class ClusterRenderer {
    var clickListener: Any? = null
    val markerCache = MarkerCache()

    class MarkerCache {
        val clusters = HashMap<MapMarker, ItemGroup>()
    }
}
