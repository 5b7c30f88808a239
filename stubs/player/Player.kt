// Stand-in for the media player's listener, event flags and track info.
package player

class EventFlags

class TrackInfo

class PlayerEvents {
    interface Listener {
        fun onStateChanged(state: Int)

        fun onTrackInfoChanged(tracks: TrackInfo)
    }
}
