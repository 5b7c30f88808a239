// Stand-in for the media player's listener collection events.
package listeners

import player.EventFlags

class ListenerCollection {
    interface Event<T> {
        fun onEvent(listener: T)
    }

    interface IterationFinishedEvent<T> {
        fun onIterationFinished(listener: T, flags: EventFlags)
    }
}
