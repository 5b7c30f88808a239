// Stand-in for the data-transport event store, kept in memory.
package persistence

import metrics.DroppedEvent

class EventStore {
    val dropped = HashMap<Pair<String, DroppedEvent.Reason>, Long>()

    interface Function<T, U> {
        fun apply(input: T): U
    }

    data class Metadata(val key: String, val value: String)

    /**
     * The counts stay in memory here; the real store keeps them in SQLite.
     */
    @Synchronized
    fun recordDropped(count: Int, reason: DroppedEvent.Reason, source: String) {
        dropped.merge(source to reason, count.toLong(), Long::plus)
    }

    @Synchronized
    fun reset() = dropped.clear()
}

class StoreTask(val store: EventStore) {
    fun run(): Map<Pair<String, DroppedEvent.Reason>, Long> = synchronized(store) { HashMap(store.dropped) }
}
