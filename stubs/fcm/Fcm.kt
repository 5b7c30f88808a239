// Stand-in for Firebase Cloud Messaging's internals: delivery log, service binding and topic sync.
package fcm

import android.content.Intent
import android.util.Log
import tasks.ResultSource
import tasks.ResultTask

object Analytics {
    fun logReceived(intent: Intent) = Log.d("FCM", "Message received: " + intent.getStringExtra("google.message_id"))
}

class Message(val messageId: String?, val data: Map<String, String>)

class ServiceConnection {
    class Request {
        val completion = ResultSource<Any?>()
    }
}

class TopicOperation(val op: String, val topic: String)

class TopicSubscriber {
    val topics = LinkedHashSet<String>()
    private val queue = ArrayDeque<Pair<TopicOperation, ResultSource<Any?>>>()

    @Synchronized
    fun schedule(operation: TopicOperation): ResultTask {
        val source = ResultSource<Any?>()
        queue.addLast(operation to source)
        return source.task
    }

    /**
     * Queued operations are applied to the local set at once; Firebase's subscriber sends each one
     * to the server first.
     */
    @Synchronized
    fun startSyncIfNeeded() {
        while (queue.isNotEmpty()) {
            val (operation, source) = queue.removeFirst()
            if (operation.op == "S") topics.add(operation.topic) else topics.remove(operation.topic)
            source.setResult(null)
        }
    }
}
