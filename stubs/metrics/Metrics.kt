// Stand-in for the data-transport dropped event reasons.
package metrics

class DroppedEvent {
    enum class Reason { REASON_UNKNOWN, MESSAGE_TOO_OLD, CACHE_FULL, PAYLOAD_TOO_BIG, MAX_RETRIES_REACHED }
}
