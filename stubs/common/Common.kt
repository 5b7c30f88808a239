// Stand-in for the plugins' shared runnable and dispatcher types.
package common

import firebasecore.CoreApi
import firebasecore.CorePlugin
import tasks.ResultSource

class MultiRunnable(val a: Any?, val b: Any?, val c: Any?, val d: Any?, val index: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        if (index == 2) {
            val source = d as ResultSource<Any?>
            try {
                source.setResult((a as CorePlugin).initializeApp(c as String, b as CoreApi.Options))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
    }
}

interface Dispatcher {
    interface Listener
}
