// Stand-in for a value relay.
package relay

class Relay {
    val listeners = ArrayList<Listener>()

    fun forward(value: String) = listeners.forEach { it.onValue(value) }

    interface Listener {
        fun onValue(value: String)
    }
}
