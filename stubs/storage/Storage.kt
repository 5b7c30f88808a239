// Stand-in for the shared_preferences plugin's host API over "FlutterSharedPreferences".
package storage

import android.content.Context
import pigeon.PigeonUtils

object StorageMessages {
    interface HostApi

    fun wrapError(e: Throwable) = PigeonUtils.wrapError(e)
}

class StoragePlugin(val context: Context) : StorageMessages.HostApi {
    /**
     * Values come back undecoded, unlike the plugin, which decodes its encoded lists.
     */
    fun lookup(prefix: String?): Map<String, Any?> =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).all
            .filterKeys { prefix == null || it.startsWith(prefix) }
}
