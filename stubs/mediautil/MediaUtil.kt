// Stand-in for the media player's listener list event.
package mediautil

interface ListenerList {
    interface Event {
        fun invoke(listener: Any?)
    }
}
