// Stand-in for the webview_flutter plugin's asset manager, over-scroll modes and chrome client.
package io.flutter.plugins.webviewflutter

import android.content.res.AssetManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class FlutterAssetManager(val a: AssetManager) {
    fun list(path: String): List<String> = a.list(path)?.asList() ?: emptyList()
}

enum class OverScrollMode { ALWAYS, IF_CONTENT_SCROLLS, NEVER, UNKNOWN }

class WebChromeClientProxyApi {
    class WebChromeClientImpl : WebChromeClient() {
        var e = false

        override fun onConsoleMessage(consoleMessage: ConsoleMessage) = e
    }
}
