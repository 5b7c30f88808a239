// Stand-in for the Flutter key responder's pending event callback.
package keys

class KeyResponder {
    class PendingEvent {
        fun interface Callback {
            fun onHandled(handled: Boolean)
        }
    }
}
