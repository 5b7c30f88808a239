// Stand-in for the data-transport store's guarded section.
package guard

interface LockGuard {
    interface CriticalSection<T> {
        fun execute(): T
    }
}
