/*
 * Robolectric tests that drive CallbackHandler with an index and a target and check what each
 * pairing does. Message-style calls go through send, which replays the arguments through
 * onMessage. A successful reply arrives as a one-element list holding the result. A failure
 * arrives as a list whose first element is a code, such as an exception class name. Other pairings
 * call a typed callback method directly and check its effect on the target; messages sent toward
 * Dart are caught by handlers that dart registers on a Messenger.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import channel.Events
import channel.MessageChannel
import channel.MethodChannel
import channel.Messenger
import cloud.ProxiedMessage
import clustering.ItemGroup
import clusterview.ClusterRenderer
import codec.CodecInfo
import com.google.firebase.messaging.FirebaseMessaging
import fcm.Message
import fcm.ServiceConnection
import fcm.TopicOperation
import fcm.TopicSubscriber
import firebasecore.CoreApi
import firebasecore.CorePlugin
import geolocation.LocationError
import io.flutter.plugins.webviewflutter.FlutterAssetManager
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import launcher.UrlLauncher
import mapmodel.MapMarker
import maps.ClusterController
import maps.ClusterItem
import maps.MapsApi
import media.MediaState
import media.PlayerHost
import media.TrackFormat
import messagingplugin.MessagingPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import persistence.EventStore
import relay.Relay
import tasks.ResultSource
import upload.UploadWorker
import webview.ClientCertRequestProxy
import webview.CookieManagerProxy
import webview.AssetManagerProxy
import webview.HttpAuthHandlerProxy
import webview.InstanceManagerProxy
import webview.InstanceRegistry
import webview.PermissionRequestProxy
import webview.Registrar
import webview.SslCertificateProxy
import webview.SslDNameProxy
import webview.SslErrorProxy
import webview.SslErrorType
import metrics.DroppedEvent

@RunWith(RobolectricTestRunner::class)
class CallbackHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    // Sends a message as Dart would and returns the replies that arrived.
    private fun send(index: Int, target: Any?, vararg args: Any?): MutableList<Any?> {
        // Every reply is kept, so a test can also notice when none or several arrive.
        val replies = ArrayList<Any?>()
        CallbackHandler(index, target).onMessage(arrayListOf(*args), { replies.add(it) })
        return replies
    }

    // Dart's side of a channel: records each message it gets.
    private fun dart(messenger: Messenger, name: String) = ArrayList<Any?>().also { got ->
        messenger.setMessageHandler(name, object : MessageChannel.MessageHandler<Any?> {
            override fun onMessage(message: Any?, reply: MessageChannel.Reply<Any?>) {
                got.add(message)
                // Each message is answered with a list holding null, which is a reply with no
                // value.
                reply.reply(listOf(null))
            }
        })
    }

    @Test
    fun initializesFirebaseAppOnceByName() {
        val plugin = CorePlugin()
        val options = CoreApi.Options("key", "app", "project")
        // The first call with the name "app" must succeed with that name and its options; the
        // second call with the same name must fail with IllegalStateException.
        for (expected in listOf(listOf(mapOf("name" to "app", "options" to options)), "IllegalStateException")) {
            val replies = send(12, plugin, "app", options)
            // The reply can arrive on another thread, so this waits up to 500 × 10 ms = 5 s for
            // it.
            repeat(500) { if (replies.isEmpty()) Thread.sleep(10) }
            // An error reply has three elements, so only its code is compared; a success reply has
            // one element and is compared whole, e.g. [{name=app, options=…}].
            assertEquals(expected, (replies.single() as List<*>).let { if (it.size == 3) it[0] else it })
        }
    }

    @Test
    fun launchesUrlWithHeaders() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Index 17 starts a view intent for the URL and replies true; the headers travel as a
        // Bundle under the browser-headers extra.
        assertEquals(listOf(listOf(true)), send(17, UrlLauncher(activity), "https://example.com", mapOf("A" to "b")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.com", intent.dataString)
        assertEquals("b", intent.getBundleExtra("com.android.browser.headers")!!.getString("A"))
        // With activity checking on, nothing in the test app resolves the intent, so the same
        // launch now replies false.
        shadowOf(app).checkActivities(true)
        assertEquals(listOf(listOf(false)), send(17, UrlLauncher(activity), "https://example.com", mapOf<String, String>()))
        // Without an activity, the reply is the error code ActivityMissingError.
        assertEquals("ActivityMissingError", (send(17, UrlLauncher(null), "https://example.com", mapOf<String, String>())[0] as List<*>)[0])
    }

    @Test
    fun clearsAndReleasesWebViewInstances() {
        val registry = InstanceRegistry()
        registry.instances[1L] = "view"
        registry.pending.add(1L)
        // Index 20 takes no arguments and empties both the instances map and the pending set.
        assertEquals(listOf(listOf(null)), send(20, registry))
        assertTrue(registry.instances.isEmpty() && registry.pending.isEmpty())
        registry.instances[2L] = "view"
        val messenger = Messenger()
        val removed = dart(messenger, InstanceManagerProxy.CHANNEL)
        // Index 23 removes instance 2 from the registry and sends its id to Dart on
        // InstanceManagerProxy.CHANNEL.
        assertEquals(listOf(listOf(null)), send(23, InstanceManagerProxy(Registrar(registry), messenger), 2L))
        assertEquals(listOf(listOf(2L)), removed)
        assertTrue(registry.instances.isEmpty())
    }

    @Test
    fun answersWebViewObjects() {
        val request = object : ClientCertRequest() {
            var answered = false
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "host"
            override fun getPort() = 443
            // proceed may be answered only once; a second call fails the check with
            // IllegalStateException.
            override fun proceed(privateKey: PrivateKey?, chain: Array<out X509Certificate>?) = check(!answered).also { answered = true }
            override fun ignore() {}
            override fun cancel() {}
        }
        val key = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().private
        assertEquals(listOf(listOf(null)), send(21, ClientCertRequestProxy(), request, key, listOf<X509Certificate>()))
        // The repeated proceed shows that an exception thrown by the target becomes an error reply
        // rather than escaping.
        assertEquals("IllegalStateException", (send(21, ClientCertRequestProxy(), request, key, listOf<X509Certificate>())[0] as List<*>)[0])
        // Index 22 replies true for the shared CookieManager.
        assertEquals(listOf(listOf(true)), send(22, CookieManagerProxy(), CookieManager.getInstance()))
        // Index 24 lists the root asset folder and must match what the AssetManager lists for the
        // empty path.
        assertEquals(listOf(listOf(app.assets.list("")!!.asList())), send(24, AssetManagerProxy(), FlutterAssetManager(app.assets), ""))
        var cancelled = false
        // Index 25 cancels the auth handler, and index 26 grants exactly the resources passed in.
        send(25, HttpAuthHandlerProxy(), object : HttpAuthHandler() {
            override fun cancel() { cancelled = true }
        })
        val granted = ArrayList<String>()
        send(26, PermissionRequestProxy(), object : PermissionRequest() {
            override fun getOrigin() = null
            override fun getResources() = arrayOf<String>()
            override fun grant(resources: Array<out String>) { granted.addAll(resources) }
            override fun deny() {}
        }, listOf("android.webkit.resource.VIDEO_CAPTURE"))
        assertTrue(cancelled)
        assertEquals(listOf("android.webkit.resource.VIDEO_CAPTURE"), granted)
        val certificate = SslCertificate("CN=to", "CN=by", Date(0), Date())
        // Index 27 replies with the certificate's issued-to name, which index 28 turns into its
        // common name, "to".
        val issuedTo = (send(27, SslCertificateProxy(), certificate)[0] as List<*>)[0] as SslCertificate.DName
        assertEquals(listOf(listOf("to")), send(28, SslDNameProxy(), issuedTo))
        // SslError codes 0 to 6 must map in order onto SslErrorType's values, so the enum needs
        // exactly these seven entries in this order.
        val types = (0..6).map { (send(29, SslErrorProxy(), SslError(it, certificate, "https://example.com"))[0] as List<*>)[0] }
        assertEquals(SslErrorType.values().toList(), types)
    }

    @Test
    fun handlesMessagingCallbacks() {
        val messaging = FirebaseMessaging()
        // A null message is ignored and leaves handled false.
        CallbackHandler(0, messaging).onSuccess(null)
        assertFalse(messaging.handled)
        // A proxied message is handled, and a single log line under the FCM tag carries its
        // message id, here m1.
        CallbackHandler(0, messaging).onSuccess(ProxiedMessage(Intent().putExtra("google.message_id", "m1")))
        assertTrue(messaging.handled && ShadowLog.getLogsForTag("FCM").single().msg.contains("m1"))
        val subscriber = TopicSubscriber()
        subscriber.schedule(TopicOperation("S", "news"))
        // then must return an already completed task and leave the subscriber's topics empty after
        // the operation scheduled for news.
        val task = CallbackHandler(0, "news").then(subscriber)
        assertTrue(task.isComplete && subscriber.topics.isEmpty())
        val request = ServiceConnection.Request()
        // onComplete with any task completes the request's own completion task.
        CallbackHandler(0, request).onComplete(ResultSource<Any?>().task)
        assertTrue(request.completion.task.isComplete)
        val messenger = Messenger()
        val got = dart(messenger, "plugins.flutter.io/firebase_messaging")
        // onChanged sends Messaging#onMessage on the messaging channel, with the message id and
        // data map as arguments.
        CallbackHandler(0, MessagingPlugin(MethodChannel(messenger, "plugins.flutter.io/firebase_messaging"))).onChanged(Message("m1", mapOf("k" to "v")))
        assertEquals(listOf(listOf("Messaging#onMessage", mapOf("messageId" to "m1", "data" to mapOf("k" to "v")))), got)
    }

    @Test
    fun sendsLocationErrorToSink() {
        val errors = ArrayList<Any?>()
        // onError forwards the error's name as the code and its description as the message, with
        // null details.
        CallbackHandler(0, object : Events.Sink {
            override fun error(code: String, message: String?, details: Any?) { errors.addAll(listOf(code, message, details)) }
        }).onError(LocationError.permissionDenied)
        assertEquals(listOf("permissionDenied", LocationError.permissionDenied.description(), null), errors)
    }

    @Test
    fun takesSnapshotsAndReportsClusterTaps() {
        val results = ArrayList<Any?>()
        val result = object : MapsApi.Result {
            override fun success(result: Any?) { results.add(result) }
            override fun error(error: Throwable) { results.add((error as MapsApi.FlutterError).code) }
        }
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // A bitmap snapshot is encoded and passed to success as bytes; a null snapshot becomes an
        // error with the code Snapshot failure.
        CallbackHandler(0, result).onSnapshot(bitmap)
        CallbackHandler(0, result).onSnapshot(null)
        // Only the first two bytes of the encoding are checked.
        assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), (results[0] as ByteArray).take(2))
        assertEquals("Snapshot failure", results[1])
        // The handler recycles the bitmap after encoding it, so callers must not draw with it
        // afterwards.
        assertTrue(bitmap.isRecycled)
        val messenger = Messenger()
        // The channel name ends in _1, the same suffix given to ClusterController.Callbacks below,
        // so taps sees this map's cluster taps.
        val taps = dart(messenger, "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.onClusterTap_1")
        val renderer = ClusterRenderer()
        renderer.clickListener = ClusterController(ClusterController.Callbacks(messenger, "_1"))
        val marker = MapMarker("c")
        // A one-item cluster and then an empty cluster are tapped on the same marker, and both
        // clicks return false.
        for (items in listOf(listOf(ClusterItem("cm", "m1")), listOf())) {
            renderer.markerCache.clusters[marker] = ItemGroup(items)
            assertFalse(CallbackHandler(0, renderer).onMarkerClick(marker))
        }
        // Only one tap reaches Dart, from the non-empty cluster, as [cm, [m1]]; the empty cluster
        // sends nothing.
        assertEquals(listOf(listOf(listOf("cm", listOf("m1")))), taps)
    }

    @Test
    fun scoresCodecsAndPassesMediaState() {
        val format = TrackFormat("video/dolby-vision", "dvhe.05.06")
        val scores = listOf(CodecInfo("video/hevc", setOf("dvhe")), CodecInfo("video/avc", setOf("dvhe")), CodecInfo("video/hevc", setOf("hvc1")))
            .map { CallbackHandler(0, format).score(it) }
        assertEquals(listOf(1, 0, 0), scores)
        val state = MediaState()
        val seen = ArrayList<MediaState>()
        // invoke passes the target state to the listener's onEvent exactly once.
        CallbackHandler(0, state).invoke(object : PlayerHost.Listener {
            override fun onEvent(state: MediaState) { seen.add(state) }
        })
        assertEquals(listOf(state), seen)
    }

    @Test
    fun groupsMetadataAndResetsStore() {
        val cursor = MatrixCursor(arrayOf("id", "key", "value"))
        listOf(arrayOf<Any>(1L, "a", "x"), arrayOf<Any>(1L, "b", "y"), arrayOf<Any>(2L, "a", "z")).forEach(cursor::addRow)
        val byId = HashMap<Long, MutableSet<EventStore.Metadata>>()
        // apply groups the cursor rows by id into sets of key/value metadata: rows (1,a,x),
        // (1,b,y) and (2,a,z) give 1 → {a=x, b=y} and 2 → {a=z}.
        CallbackHandler(0, byId).apply(cursor)
        assertEquals(mapOf(1L to setOf(EventStore.Metadata("a", "x"), EventStore.Metadata("b", "y")), 2L to setOf(EventStore.Metadata("a", "z"))), byId)
        val store = EventStore()
        store.recordDropped(3, DroppedEvent.Reason.CACHE_FULL, "log")
        // execute on the upload worker clears the store's dropped-event records.
        CallbackHandler(0, UploadWorker(store)).execute()
        assertTrue(store.dropped.isEmpty())
    }

    @Test
    fun relaysValues() {
        val relay = Relay()
        val got = ArrayList<String>()
        relay.listeners.add(object : Relay.Listener {
            override fun onValue(value: String) { got.add(value) }
        })
        // onValue forwards the value to every registered listener.
        CallbackHandler(0, relay).onValue("v")
        assertEquals(listOf("v"), got)
    }
}
