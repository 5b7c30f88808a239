// Stand-in for the webview_flutter plugin's asset manager, over-scroll modes and chrome client.
package io.flutter.plugins.webviewflutter

import android.content.res.AssetManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class FlutterAssetManager(val assetManager: AssetManager) {
    fun list(path: String): List<String> = assetManager.list(path)?.asList() ?: emptyList()
}

enum class OverScrollMode { ALWAYS, IF_CONTENT_SCROLLS, NEVER, UNKNOWN }

class WebChromeClientProxyApi {
    class WebChromeClientImpl : WebChromeClient() {
        var returnValueForOnConsoleMessage = false

        /**
         * This only returns the flag; the plugin's client also forwards the message to Dart.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage) = returnValueForOnConsoleMessage
    }
}
