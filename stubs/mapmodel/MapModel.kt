// Stand-in for a Google Maps marker.
package mapmodel

class MapMarker(val id: String)
