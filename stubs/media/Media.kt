// Stand-in for the media player's state, host listener and track format.
package media

class MediaState

class PlayerHost {
    interface Listener {
        fun onEvent(state: MediaState)
    }
}

class TrackFormat(val sampleMimeType: String?, val codecs: String?)
