// Stand-in for the Firebase core plugin: apps are kept by name in memory.
package firebasecore

import channel.Reply
import pigeon.PigeonUtils
import tasks.ResultSource

interface CoreApi {
    interface Host

    data class Options(val apiKey: String, val appId: String, val projectId: String)
}

class ReplyResult(val list: ArrayList<Any?>, val reply: Reply) {
    fun success(result: Any?) {
        list.add(0, result)
        reply.reply(list)
    }

    fun error(error: Throwable) = reply.reply(PigeonUtils.wrapError(error))
}

class CorePlugin : CoreApi.Host {
    val apps = HashMap<String, CoreApi.Options>()

    /**
     * This only stores the options by name; the real plugin also creates a FirebaseApp from them.
     */
    @Synchronized
    fun initializeApp(name: String, options: CoreApi.Options): Map<String, Any> {
        check(name !in apps) { "FirebaseApp name $name already exists!" }
        apps[name] = options
        return mapOf("name" to name, "options" to options)
    }

    companion object {
        fun listen(source: ResultSource<Any?>, result: ReplyResult) = source.task.addOnCompleteListener {
            val error = it.exception
            if (error == null) result.success(it.result) else result.error(error)
        }
    }
}
