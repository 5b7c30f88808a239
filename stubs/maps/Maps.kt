// Stand-in for the google_maps_flutter plugin's Pigeon API, cluster controller and converters.
package maps

import channel.MessageChannel
import channel.Messenger
import clustering.ItemGroup

object MapsApi {
    interface Result {
        fun success(result: Any?)

        fun error(error: Throwable)
    }

    class FlutterError(val code: String, message: String?, val details: Any?) : RuntimeException(message)

    class Codec {
        companion object {
            val INSTANCE = Codec()
        }
    }
}

class VoidResult : MapsApi.Result {
    override fun success(result: Any?) {}

    override fun error(error: Throwable) {}
}

class ReplyHandler(val result: MapsApi.Result, val channelName: String, val index: Int) : MessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) {
        if (reply !is List<*>) {
            result.error(MapsApi.FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", ""))
        } else if (reply.size > 1) {
            result.error(MapsApi.FlutterError(reply[0] as String, reply[1] as String?, reply[2]))
        } else {
            result.success(null)
        }
    }
}

class ClusterController(val callbacks: Callbacks) {
    class Callbacks(val messenger: Messenger, val suffix: String)
}

class ClusterItem(val clusterManagerId: String, val markerId: String)

object Convert {
    /**
     * This gives only the manager id and marker ids; the plugin's conversion also carries the
     * cluster's position and bounds.
     */
    fun toCluster(clusterManagerId: String, cluster: ItemGroup): List<Any> =
        listOf(clusterManagerId, cluster.items().map { (it as ClusterItem).markerId })
}
