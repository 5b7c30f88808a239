// Stand-in for the Pigeon-generated error wrapping shared by the plugins.
package pigeon

import android.util.Log

object PigeonUtils {
    /**
     * Pigeon's version also unpacks a FlutterError into its code, message and details.
     */
    fun wrapError(e: Throwable): ArrayList<Any?> =
        arrayListOf(e.javaClass.simpleName, e.message, Log.getStackTraceString(e))
}
