// Stand-in for the data-transport store's guarded section under its other name.
package sync

interface Guard {
    interface Section : guard.LockGuard.CriticalSection<Any?>
}
