/*
 * Robolectric tests of ChannelDispatcher, which pairs a type number with a target and acts either
 * as a message handler or as a typed callback. send replays arguments through onMessage and
 * collects the replies. A success reply wraps the result in a one-element list, while an error
 * reply puts a code such as an exception class name first. The remaining tests call callback
 * methods directly and check their effects on images, preferences, web view objects, event stores,
 * player listeners, view filters, key replies and IME content.
 */
package webview.handlers

import android.content.ClipDescription
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.RemoteException
import android.view.ContentInfo
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebStorage
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.android.internal.inputmethod.IInputContentUriToken
import compat.KeyResponseHandler
import controls.Controller
import io.flutter.plugins.webviewflutter.FlutterAssetManager
import io.flutter.plugins.webviewflutter.OverScrollMode
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import java.io.File
import java.lang.reflect.Proxy
import java.util.Date
import keys.KeyResponder
import metrics.DroppedEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import outcome.Outcome
import persistence.EventStore
import persistence.StoreTask
import picker.ImageResizer
import picker.PickerDelegate
import picker.PickerPlugin
import playback.PlaybackEngine
import player.EventFlags
import player.PlayerEvents
import player.TrackInfo
import state.StateStore
import storage.StoragePlugin
import webview.AssetManagerProxy
import webview.ClientCertRequestProxy
import webview.CookieManagerProxy
import webview.HttpAuthHandlerProxy
import webview.InstanceManager
import webview.ProxyApiRegistrar
import webview.SslCertificateProxy
import webview.SslErrorHandlerApi
import webview.ViewApi
import webview.WebChromeClientApi
import webview.WebStorageProxy
import webview.WebViewClientApi
import webview.WebViewClientProxy
import webview.WebViewProxy

@RunWith(RobolectricTestRunner::class)
class ChannelDispatcherTest {
    private val app = RuntimeEnvironment.getApplication()

    // Sends a message as Dart would and returns the replies that arrived.
    private fun send(type: Int, target: Any, vararg args: Any?): List<Any?> {
        val replies = ArrayList<Any?>()
        ChannelDispatcher(type, target).onMessage(arrayListOf(*args), { replies.add(it) })
        return replies
    }

    /**
     * Returns the first element of the only reply: the value of a success or the code of an error.
     */
    private fun error(replies: List<Any?>) = (replies.single() as List<*>)[0]

    /**
     * Writes a 100×50 PNG into the cache dir so that the picker has a real file to resize.
     */
    private fun image(name: String) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun resizesPickedImageAndHandsPathOn() {
        val delegate = PickerDelegate(ImageResizer())
        val results = ArrayList<String?>()
        val files = listOf(image("big.png"), image("fits.png"), image("plain.png"))
        // A max width of 50 forces a resize of the 100-wide image; 500×500 already fits, and null
        // means no options, so those two paths pass through unchanged.
        val options = listOf(PickerDelegate.ImageOptions(50.0, null, 100), PickerDelegate.ImageOptions(500.0, 500.0, 100), null)
        for ((file, option) in files.zip(options)) {
            delegate.pendingCall = PickerDelegate.PendingCall(option) { results.add(it) }
            ChannelDispatcher(0, delegate).onPathReady(file.path)
        }
        assertEquals(50, BitmapFactory.decodeFile(results[0]).width)
        // The resized image is written to a new file and its original is deleted, while the other
        // two files are kept.
        assertEquals(listOf(false, true, true), files.map { it.exists() })
        assertEquals(files.drop(1).map { it.path }, results.drop(1))
        // A path that arrives after the three calls is handed out by index 11 exactly once; after
        // that, index 11 replies null.
        ChannelDispatcher(0, delegate).onPathReady("late.png")
        assertEquals(listOf(listOf("late.png")), send(11, PickerPlugin(delegate)))
        assertEquals(listOf(listOf(null)), send(11, PickerPlugin(delegate)))
    }

    @Test
    fun looksUpSharedStorageByPrefix() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putLong("flutter.a", 1).putString("other", "x").commit()
        // A prefix returns only the keys that start with it; a null prefix returns every key, and
        // values keep their types, such as Long 1.
        assertEquals(listOf(listOf(mapOf("flutter.a" to 1L))), send(12, StoragePlugin(app), "flutter."))
        assertEquals(listOf(listOf(mapOf("flutter.a" to 1L, "other" to "x"))), send(12, StoragePlugin(app), null))
    }

    @Test
    fun answersWebViewMessages() {
        val manager = InstanceManager()
        val webView = WebViewProxy.WebViewImpl(app)
        manager.add(1, webView)
        // Index 13 destroys the web view and drops instance 1 from the strong references.
        assertEquals(listOf(listOf(null)), send(13, manager, 1L))
        assertTrue(shadowOf(webView).wasDestroyCalled() && manager.strongInstances.isEmpty())
        // A String id fails the cast before any reply is made, so the exception escapes onMessage
        // instead of becoming an error reply.
        assertEquals(ClassCastException::class, runCatching { send(13, manager, "1") }.exceptionOrNull()!!::class)
        var ignored = false
        // Index 14 ignores the client certificate request.
        send(14, ClientCertRequestProxy(), object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "host"
            override fun getPort() = 443
            override fun proceed(privateKey: java.security.PrivateKey?, chain: Array<out java.security.cert.X509Certificate>?) {}
            override fun ignore() { ignored = true }
            override fun cancel() {}
        })
        assertTrue(ignored)
        // Index 15 sets the cookie string for the URL on the given CookieManager.
        send(15, CookieManagerProxy(), CookieManager.getInstance(), "https://example.com", "a=b")
        assertEquals("a=b", CookieManager.getInstance().getCookie("https://example.com"))
        assertEquals(listOf(listOf(app.assets.list("images")!!.asList())), send(16, AssetManagerProxy(), FlutterAssetManager(app.assets), "images"))
        // Index 17 replies with the handler's useHttpAuthUsernamePassword result.
        assertEquals(listOf(listOf(true)), send(17, HttpAuthHandlerProxy(), object : HttpAuthHandler() {
            override fun useHttpAuthUsernamePassword() = true
        }))
        // Index 18 replies with the certificate's issued-by name, whose common name is "by".
        val issuedBy = (send(18, SslCertificateProxy(), SslCertificate("CN=to", "CN=by", Date(0), Date()))[0] as List<*>)[0]
        assertEquals("by", (issuedBy as SslCertificate.DName).cName)
        var proceeded = false
        // Index 19 proceeds past the SSL error.
        send(19, object : SslErrorHandlerApi {}, object : SslErrorHandler() {
            override fun proceed() { proceeded = true }
        })
        assertTrue(proceeded)
        val view = View(app)
        // Index 20 maps OverScrollMode.NEVER onto the matching View constant; UNKNOWN has no
        // mapping and replies IllegalArgumentException.
        send(20, object : ViewApi {}, view, OverScrollMode.NEVER)
        assertEquals(View.OVER_SCROLL_NEVER, view.overScrollMode)
        assertEquals("IllegalArgumentException", error(send(20, object : ViewApi {}, view, OverScrollMode.UNKNOWN)))
        val client = WebChromeClientProxyApi.WebChromeClientImpl()
        // Index 21 with true makes the client report console messages as handled.
        send(21, object : WebChromeClientApi {}, client, true)
        assertTrue(client.onConsoleMessage(ConsoleMessage("m", "app.js", 1, ConsoleMessage.MessageLevel.LOG)))
        // Index 22 creates a WebStorage under id 5, and type 0 with a WebViewClientProxy creates a
        // client under id 6, both in the shared manager.
        send(22, WebStorageProxy(ProxyApiRegistrar(manager)), 5L)
        assertTrue(manager.getInstance(5) is WebStorage)
        send(0, WebViewClientProxy(ProxyApiRegistrar(manager)), 6L)
        assertTrue(manager.getInstance(6) is WebViewClientProxy.WebViewClientImpl)
        // A bare WebViewClientApi target fails the cast, and this ClassCastException comes back as
        // an error reply, unlike the String id at index 13.
        assertEquals("ClassCastException", error(send(0, WebViewClientApi(), 7L)))
    }

    @Test
    fun recordsTooOldEventsAndLoadsMetrics() {
        val cursor = android.database.MatrixCursor(arrayOf("count", "source"))
        listOf(arrayOf<Any>(2, "a"), arrayOf<Any>(3, "a"), arrayOf<Any>(1, "b")).forEach(cursor::addRow)
        val store = EventStore()
        // apply records each row's count under its source as MESSAGE_TOO_OLD: rows a:2, a:3 and
        // b:1 add up to a → 5 and b → 1.
        ChannelDispatcher(0, store).apply(cursor)
        val expected = mapOf(("a" to DroppedEvent.Reason.MESSAGE_TOO_OLD) to 5L, ("b" to DroppedEvent.Reason.MESSAGE_TOO_OLD) to 1L)
        // execute loads those totals keyed by the pair of source and reason.
        assertEquals(expected, ChannelDispatcher(0, StoreTask(store)).execute())
    }

    @Test
    fun passesPlayerEventsAndOnlyCastsOutcomes() {
        val seen = ArrayList<Any>()
        val listener = object : PlayerEvents.Listener {
            override fun onStateChanged(state: Int) { seen.add(state) }
            override fun onTrackInfoChanged(tracks: TrackInfo) { seen.add(tracks) }
        }
        val engine = PlaybackEngine()
        engine.currentState = 3
        val tracks = TrackInfo()
        // Type 2 with the engine's InternalListener reports the engine's current state, 3, through
        // onStateChanged.
        ChannelDispatcher(2, engine.InternalListener()).onEvent(listener)
        ChannelDispatcher(0, tracks).onEvent(listener)
        // Neither onIterationFinished nor onOutcome adds anything to seen, and onOutcome must not
        // throw for an arbitrary Controller and Outcome.
        ChannelDispatcher(0, engine).onIterationFinished(listener, EventFlags())
        ChannelDispatcher(0, object : Controller {}).onOutcome(object : Outcome {})
        assertEquals(listOf(3, tracks), seen)
    }

    @Test
    fun filtersViewsAndReEmitsState() {
        val classes = arrayOf<Class<*>>(ImageView::class.java, TextView::class.java)
        // True when the view is an instance of any listed class: Button extends TextView, and a
        // plain View matches neither.
        assertEquals(listOf(true, false), listOf(Button(app), View(app)).map { ChannelDispatcher(0, classes).isInstanceOfAny(it) })
        val store = StateStore("s")
        val emitted = ArrayList<Any?>()
        store.observers.add { emitted.add(it) }
        // onComplete(null) re-emits the store's current state, "s", to every observer.
        ChannelDispatcher(0, store).onComplete(null)
        assertEquals(listOf("s"), emitted)
    }

    @Test
    fun answersPendingKeyEvent() {
        val handled = ArrayList<Boolean>()
        val handler = KeyResponseHandler(KeyResponder.PendingEvent.Callback { handled.add(it) })
        // handled true gives true; a null reply or a missing handled key both give false.
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject("{}")).forEach { ChannelDispatcher(0, handler).reply(it) }
        assertEquals(listOf(true, false, false), handled)
    }

    @Test
    fun commitsImeContentToView() {
        val received = ArrayList<ContentInfo>()
        val view = View(app)
        view.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> received.add(payload); null }
        val info = InputContentInfo(Uri.parse("content://images/1"), ClipDescription("photo", arrayOf("image/png")), Uri.parse("https://example.com/1"))
        val opts = Bundle()
        // commitContent hands the view a ContentInfo with the content URI as its clip item, the
        // link URI, source 2 and the platform info in the extras, and returns true.
        assertTrue(ChannelDispatcher(0, view).commitContent(info, 1, opts))
        val payload = received.single()
        assertEquals(listOf(Uri.parse("content://images/1"), Uri.parse("https://example.com/1"), 2), listOf(payload.clip.getItemAt(0).uri, payload.linkUri, payload.source))
        // The caller's opts bundle is left empty.
        assertTrue(payload.extras!!.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO") && opts.isEmpty)
        (info.impl.getInputContentInfo() as android.view.inputmethod.InputContentInfo).setUriToken(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputContentUriToken::class.java)) { _, _, _ -> throw RemoteException("revoked") }
                as IInputContentUriToken)
        // With flags 1, a URI token whose calls throw RemoteException makes the permission request
        // fail, so commitContent returns false and the view receives nothing more.
        assertFalse(ChannelDispatcher(0, view).commitContent(info, 1, null))
        assertEquals(1, received.size)
    }
}
