// Stand-in for the url_launcher plugin's host API and launcher.
package launcher

import android.app.Activity
import android.os.Bundle
import pigeon.PigeonUtils

object LauncherApi {
    interface Host

    class ActivityMissingError : RuntimeException("Launching a URL requires a foreground activity.")

    fun wrapError(e: Throwable) = PigeonUtils.wrapError(e)
}

class UrlLauncher(val activity: Activity?) : LauncherApi.Host {
    interface Callback

    companion object {
        fun toBundle(headers: Map<*, *>): Bundle {
            val bundle = Bundle()
            headers.forEach { (key, value) -> bundle.putString(key as String, value as String) }
            return bundle
        }
    }
}
