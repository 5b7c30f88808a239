// Stand-in for the web view plugin's minified instance manager and proxy classes.
package q6

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

typealias i0_2 = webview.ClientCertRequestProxy
typealias l0_2 = webview.CookieManagerProxy
typealias p0_2 = webview.AssetManagerProxy
typealias r0_2 = webview.HttpAuthHandlerProxy
typealias u0_2 = webview.SslCertificateProxy

class c_2 {
    val d = HashMap<Long, Any>()
    var closed = false

    fun e(identifier: Long) = d[identifier]

    fun f() = check(!closed) { "The instance manager was closed." }

    fun a(identifier: Long, instance: Any) {
        f()
        d[identifier] = instance
    }
}

class y1_2 {
    class a_2(context: Context) : WebView(context)
}

interface x0_2
interface y0_2
interface B0_2

class R0_2(val b: c_2)

class I0_2(val a: R0_2)

open class Q0_2

class q1_2(val a: Any) : Q0_2() {
    class a_2(val impl: q1_2) : WebViewClient()

    class b_2(val impl: q1_2) : WebViewClient()
}
