// Stand-in for Play services' Task and TaskCompletionSource.
package tasks

typealias PendingResult = ResultTask

class ResultTask {
    var result: Any? = null
        private set
    var exception: Exception? = null
        private set
    var isComplete = false
        private set
    private val listeners = ArrayList<CompleteListener>()

    fun addOnCompleteListener(listener: CompleteListener) {
        synchronized(this) {
            if (!isComplete) {
                listeners.add(listener)
                return
            }
        }
        listener.onComplete(this)
    }

    fun complete(value: Any?, error: Exception?): Boolean {
        synchronized(this) {
            if (isComplete) return false
            result = value
            exception = error
            isComplete = true
        }
        listeners.forEach { it.onComplete(this) }
        return true
    }
}

class ResultSource<T> {
    val task = ResultTask()

    /**
     * A second completion is ignored here; Play services' setResult throws, and only trySetResult
     * returns false.
     */
    fun setResult(result: T) = task.complete(result, null)

    fun setException(e: Exception) = task.complete(null, e)
}

interface SuccessListener {
    fun onSuccess(result: Any?)
}

interface SuccessContinuation {
    fun then(result: Any?): ResultTask
}

fun interface CompleteListener {
    fun onComplete(task: PendingResult)
}
