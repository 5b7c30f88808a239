// Stand-in for the webview_flutter plugin's instance managers and Pigeon proxy APIs.
package webview

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import channel.MessageChannel
import channel.Messenger
import channel.Reply
import java.lang.ref.WeakReference
import java.util.WeakHashMap

typealias FlutterAssets = io.flutter.plugins.webviewflutter.FlutterAssetManager

class InstanceRegistry {
    val instances = HashMap<Long, Any>()
    val weakReferences = HashMap<Long, WeakReference<Any>>()
    val identifiers = WeakHashMap<Any, Long>()
    val pending = HashSet<Long>()

    fun release(identifier: Long, callback: InstanceManagerProxy.RemovalCallback) {
        instances.remove(identifier)
        callback.onRemoved(identifier)
    }
}

class Registrar(val instances: InstanceRegistry)

interface InstanceManagerApi

class InstanceManagerProxy(val registrar: Any, val messenger: Messenger) : InstanceManagerApi {
    class RemovalCallback(val proxy: InstanceManagerProxy) {
        fun onRemoved(identifier: Long) =
            MessageChannel<Any?>(proxy.messenger, CHANNEL, null, null).send(listOf(identifier), null)
    }

    companion object {
        const val CHANNEL = "dev.flutter.pigeon.webview_flutter_android.InstanceManager.removeStrongReference"
    }
}

interface ClientCertRequestApi
class ClientCertRequestProxy : ClientCertRequestApi
interface CookieManagerApi
class CookieManagerProxy : CookieManagerApi
interface AssetManagerApi
class AssetManagerProxy : AssetManagerApi
interface HttpAuthHandlerApi
class HttpAuthHandlerProxy : HttpAuthHandlerApi
interface PermissionRequestApi
class PermissionRequestProxy : PermissionRequestApi
interface SslCertificateApi
class SslCertificateProxy : SslCertificateApi
interface SslDNameApi
class SslDNameProxy : SslDNameApi
interface SslErrorApi
class SslErrorProxy : SslErrorApi

class BooleanReplyCallback(val reply: Reply) {
    fun onResult(value: Boolean) = reply.reply(listOf(value))
}

enum class SslErrorType { NOT_YET_VALID, EXPIRED, ID_MISMATCH, UNTRUSTED, DATE_INVALID, INVALID, UNKNOWN }

class InstanceManager {
    val strongInstances = HashMap<Long, Any>()
    var closed = false

    fun getInstance(identifier: Long) = strongInstances[identifier]

    fun checkNotClosed() = check(!closed) { "The instance manager was closed." }

    fun add(identifier: Long, instance: Any) {
        checkNotClosed()
        strongInstances[identifier] = instance
    }
}

class ProxyApiRegistrar(val instanceManager: InstanceManager)

class WebViewProxy {
    class WebViewImpl(context: Context) : WebView(context)
}

interface SslErrorHandlerApi
interface ViewApi
interface WebChromeClientApi

class WebStorageProxy(val registrar: ProxyApiRegistrar)

open class WebViewClientApi

/**
 * Neither client overrides anything, so every callback keeps Android's default; the plugin's
 * clients forward them to Dart.
 */
class WebViewClientProxy(val registrar: Any) : WebViewClientApi() {
    class WebViewClientCompatImpl(val impl: WebViewClientProxy) : WebViewClient()

    class WebViewClientImpl(val impl: WebViewClientProxy) : WebViewClient()
}
