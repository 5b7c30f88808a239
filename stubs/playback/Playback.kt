// Stand-in for the media player's playback engine.
package playback

class PlaybackEngine {
    var currentState = 1

    inner class InternalListener {
        val engine get() = this@PlaybackEngine
    }
}
