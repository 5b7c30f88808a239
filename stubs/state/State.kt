// Stand-in for an observable state store.
package state

class StateStore(var current: Any?) {
    val observers = ArrayList<(Any?) -> Unit>()

    fun emit(value: Any?) {
        current = value
        observers.forEach { it(value) }
    }
}
