/*
 * Lets one class serve as many unrelated callbacks. Each callback casts the captured target to the
 * type it needs, so a target of the wrong type throws ClassCastException. Only onMessage reads
 * index, which picks one of several message-channel handlers. Those handlers reply with a
 * one-element list holding the result (or null) on success; a caught Throwable becomes the list
 * from wrapError instead. The other callbacks forward events to the target, fill shared maps, or
 * complete pending results.
 */
package app.bridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.provider.Browser
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest

import androidx.lifecycle.Observer

import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.io.ByteArrayOutputStream
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

import channel.Events
import channel.MessageChannel
import channel.Reply
import cloud.ProxiedMessage
import clustering.ItemGroup
import clusterview.ClusterRenderer
import codec.CodecInfo
import codec.CodecSelector
import common.Dispatcher
import common.MultiRunnable
import components.Component
import fcm.Analytics
import fcm.Message
import fcm.ServiceConnection
import fcm.TopicOperation
import fcm.TopicSubscriber
import firebasecore.CoreApi
import firebasecore.CorePlugin
import firebasecore.ReplyResult
import geolocation.LocationError
import geolocation.LocationErrorCallback
import launcher.LauncherApi
import launcher.UrlLauncher
import mapmodel.MapMarker
import maps.ClusterController
import maps.ClusterItem
import maps.Convert
import maps.MapsApi
import maps.ReplyHandler
import maps.VoidResult
import mapview.MapController
import media.MediaState
import media.PlayerHost
import media.TrackFormat
import mediautil.ListenerList
import messagingplugin.MessageMapper
import messagingplugin.MessagingPlugin
import pigeon.PigeonUtils
import relay.Relay
import persistence.EventStore
import sync.Guard
import tasks.CompleteListener
import tasks.PendingResult
import tasks.ResultSource
import tasks.ResultTask
import tasks.SuccessContinuation
import tasks.SuccessListener
import upload.UploadWorker
import webview.AssetManagerApi
import webview.AssetManagerProxy
import webview.BooleanReplyCallback
import webview.ClientCertRequestApi
import webview.ClientCertRequestProxy
import webview.CookieManagerApi
import webview.CookieManagerProxy
import webview.FlutterAssets
import webview.HttpAuthHandlerApi
import webview.HttpAuthHandlerProxy
import webview.InstanceManagerApi
import webview.InstanceManagerProxy
import webview.InstanceRegistry
import webview.PermissionRequestApi
import webview.PermissionRequestProxy
import webview.Registrar
import webview.SslCertificateApi
import webview.SslCertificateProxy
import webview.SslDNameApi
import webview.SslDNameProxy
import webview.SslErrorApi
import webview.SslErrorProxy
import webview.SslErrorType

// Shared callback implementation: [index] selects the message handler behaviour, [target] is the captured receiver.
class CallbackHandler(
    @JvmField val index: Int,
    @JvmField val target: Any?) : Callbacks.Handler, ListenerList.Event, CodecSelector.Scorer, Dispatcher.Listener,
    LocationErrorCallback, Guard.Section, EventStore.Function<Any?, Any?>, SuccessListener, SuccessContinuation, CompleteListener,
    MapController.MarkerClickListener, MessageChannel.Handler, Observer<Any?>, MapController.SnapshotListener,
    Relay.Listener, UrlLauncher.Callback, Component.Listener {

  /**
   * Hands the value unchanged to the Relay held in target.
   */
  override fun onValue(value: String) {
    (target as Relay).forward(value)
  }

  /**
   * Groups cursor rows into the map in target, keyed by the id in column 0; nothing is returned
   * and the map is the result. For example, rows (5,a,b), (5,c,d) and (7,e,f) leave 5 mapped to
   * two Metadata entries and 7 to one.
   */
  @Suppress("UNCHECKED_CAST")
  override fun apply(input: Any?): Any? {
    val metadataById = target as MutableMap<Long, MutableSet<EventStore.Metadata>>
    val cursor = input as Cursor
    // Reads from the cursor's current position onward, so a fresh cursor positioned before the
    // first row yields every row.
    while (cursor.moveToNext()) {
      val id = cursor.getLong(0)
      var set = metadataById[id]
      // The set for an id is created only the first time that id appears; later rows with the same
      // id add to it.
      if (set == null) {
        set = HashSet()
        metadataById[id] = set
      }
      set.add(EventStore.Metadata(cursor.getString(1), cursor.getString(2)))
    }
    return null
  }

  /**
   * Sends the error to the event sink, using the code's string form as the error code and its
   * description as the message, with no details.
   */
  override fun onError(code: LocationError) {
    val sink = target as Events.Sink
    sink.error(code.toString(), code.description(), null)
  }

  /**
   * Delivers the same captured MediaState to each listener this is invoked with.
   */
  override fun invoke(listener: Any?) {
    val state = target as MediaState
    (listener as PlayerHost.Listener).onEvent(state)
  }

  /**
   * The finished task's own result is not read; the request's completion is always set to null.
   */
  override fun onComplete(task: PendingResult) {
    val request = target as ServiceConnection.Request
    request.completion.setResult(null)
  }

  /**
   * Resets the worker's store; null is returned only because the section must yield a value.
   */
  override fun execute(): Any? {
    (target as UploadWorker).store.reset()
    return null
  }

  /**
   * Scores 1 when the codec's MIME type matches the format's sample MIME type or its alternative
   * MIME type, and the codec reports the format as supported; otherwise 0. A codec with a matching
   * type that fails the support check still scores 0.
   */
  override fun score(item: Any?): Int {
    val format = target as TrackFormat
    val info = item as CodecInfo
    val mimeType = format.sampleMimeType
    val codecMimeType = info.mimeType
    return if ((codecMimeType == mimeType || codecMimeType == CodecSelector.alternativeMimeType(format)) &&
        info.isFormatSupported(format, false)) 1 else 0
  }

  @Suppress("UNCHECKED_CAST")
  override fun onMessage(message: Any?, reply: Reply) {
    // Any index not listed falls into the else branch, which treats the message as an SslError
    // request.
    when (index) {
      12 -> {
        val host = target as CoreApi.Host
        val list = ArrayList<Any?>()
        val args = message as ArrayList<Any?>
        val name = args[0] as String
        val options = args[1] as CoreApi.Options
        val result = ReplyResult(list, reply)
        val plugin = host as CorePlugin
        val source = ResultSource<Any?>()
        // The work runs on the shared cached thread pool; the reply is not sent here but by the
        // listener attached to source through CorePlugin.listen.
        FlutterFirebasePlugin.cachedThreadPool.execute(MultiRunnable(plugin, options, name, source, 2))
        CorePlugin.listen(source, result)
      }
      17 -> {
        val host = target as LauncherApi.Host
        var list = ArrayList<Any?>()
        val args = message as ArrayList<Any?>
        val url = args[0] as String
        val headers = args[1] as Map<*, *>
        try {
          val launcher = host as UrlLauncher
          // A missing activity is thrown as an error so the catch below turns it into a wrapped
          // error reply.
          if (launcher.activity == null) {
            throw LauncherApi.ActivityMissingError()
          }
          val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
              .putExtra(Browser.EXTRA_HEADERS, UrlLauncher.toBundle(headers))
          // If no app can handle the URL, the reply is [false] rather than an error.
          val opened = try {
            launcher.activity.startActivity(intent)
            true
          } catch (e: ActivityNotFoundException) {
            false
          }
          list.add(0, opened)
        } catch (e: Throwable) {
          // Any other failure replaces the whole list with the wrapped error.
          list = LauncherApi.wrapError(e)
        }
        reply.reply(list)
      }
      20 -> {
        val registry = target as InstanceRegistry
        val wrapped: List<Any?> = try {
          // Empties all four collections of the registry in one call, so afterwards no identifier
          // resolves to an instance.
          registry.instances.clear()
          registry.weakReferences.clear()
          registry.identifiers.clear()
          registry.pending.clear()
          listOf(null)
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
      21 -> {
        val api = target as ClientCertRequestApi
        val args = message as List<Any?>
        val request = args[0] as ClientCertRequest
        val key = args[1] as PrivateKey
        val chain = args[2] as List<X509Certificate>
        val wrapped: List<Any?> = try {
          api as ClientCertRequestProxy
          // Continues the request with the given key and the certificate chain converted to an
          // array.
          request.proceed(key, chain.toTypedArray())
          listOf(null)
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
      22 -> {
        val api = target as CookieManagerApi
        val manager = (message as List<Any?>)[0] as CookieManager
        // The reply is sent later, when the cookie removal reports back through the callback, not
        // before this branch returns; this branch has no try/catch, so an exception here is not
        // wrapped.
        val callback = BooleanReplyCallback(reply)
        api as CookieManagerProxy
        manager.removeAllCookies(ValueCallbackAdapter(0, callback))
      }
      23 -> {
        val api = target as InstanceManagerApi
        val identifier = (message as List<Any?>)[0] as Long
        val wrapped: List<Any?> = try {
          val registry = ((api as InstanceManagerProxy).registrar as Registrar).instances
          // Releases the instance for this identifier, passing a callback built from the api.
          registry.release(identifier, InstanceManagerProxy.RemovalCallback(api))
          listOf(null)
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
      24 -> {
        val api = target as AssetManagerApi
        val args = message as List<Any?>
        val assets = args[0] as FlutterAssets
        val path = args[1] as String
        val wrapped: List<Any?> = try {
          api as AssetManagerProxy
          // Replies with the listing for the given asset path.
          listOf(assets.list(path))
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
      25 -> {
        val api = target as HttpAuthHandlerApi
        val handler = (message as List<Any?>)[0] as HttpAuthHandler
        val wrapped: List<Any?> = try {
          api as HttpAuthHandlerProxy
          // Cancels the authentication request.
          handler.cancel()
          listOf(null)
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
      26 -> {
        val api = target as PermissionRequestApi
        val args = message as List<Any?>
        val request = args[0] as PermissionRequest
        val resources = args[1] as List<String>
        val wrapped: List<Any?> = try {
          api as PermissionRequestProxy
          // Grants exactly the resources listed in the message.
          request.grant(resources.toTypedArray())
          listOf(null)
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
      27 -> {
        val api = target as SslCertificateApi
        val certificate = (message as List<Any?>)[0] as SslCertificate
        val wrapped: List<Any?> = try {
          api as SslCertificateProxy
          // Replies with the certificate's issued-to name.
          listOf(certificate.issuedTo)
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
      28 -> {
        val api = target as SslDNameApi
        val name = (message as List<Any?>)[0] as SslCertificate.DName
        val wrapped: List<Any?> = try {
          api as SslDNameProxy
          // Replies with the common name from the distinguished name.
          listOf(name.cName)
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
      else -> {
        val api = target as SslErrorApi
        val error = (message as List<Any?>)[0] as SslError
        val wrapped: List<Any?> = try {
          api as SslErrorProxy
          val primaryError = error.primaryError
          // Maps the platform's primary error code to the enum; any code not listed below becomes
          // UNKNOWN.
          listOf(
              when (primaryError) {
                SslError.SSL_NOTYETVALID -> SslErrorType.NOT_YET_VALID
                SslError.SSL_EXPIRED -> SslErrorType.EXPIRED
                SslError.SSL_IDMISMATCH -> SslErrorType.ID_MISMATCH
                SslError.SSL_UNTRUSTED -> SslErrorType.UNTRUSTED
                SslError.SSL_DATE_INVALID -> SslErrorType.DATE_INVALID
                SslError.SSL_INVALID -> SslErrorType.INVALID
                else -> SslErrorType.UNKNOWN
              })
        } catch (e: Throwable) {
          PigeonUtils.wrapError(e)
        }
        reply.reply(wrapped)
      }
    }
  }

  override fun onSuccess(result: Any?) {
    val messaging = target as FirebaseMessaging
    val message = result as ProxiedMessage?
    if (message != null) {
      Analytics.logReceived(message.intent)
      messaging.h()
    }
  }

  /**
   * Runs after the earlier task succeeds: it schedules a topic operation built from "U" and the
   * captured topic, starts sync if needed, and returns the scheduled task so the chain continues
   * with it.
   */
  override fun then(result: Any?): ResultTask {
    val topic = target as String
    val subscriber = result as TopicSubscriber
    val task = subscriber.schedule(TopicOperation("U", topic))
    subscriber.startSyncIfNeeded()
    return task
  }

  override fun onChanged(value: Any?) {
    val plugin = target as MessagingPlugin
    val message = value as Message
    val map = MessageMapper.toMap(message)
    // Sends the message, mapped to a map, to the channel under the onMessage method name, with no
    // handler for the reply.
    plugin.channel.invokeMethod("Messaging#onMessage", map, null)
  }

  override fun onSnapshot(bitmap: Bitmap?) {
    val result = target as MapsApi.Result
    // A null bitmap means the snapshot could not be taken and is reported as an error.
    if (bitmap == null) {
      result.error(MapsApi.FlutterError("Snapshot failure", "Unable to take snapshot", null))
    } else {
      val stream = ByteArrayOutputStream()
      // PNG is lossless, so the quality argument of 100 does not change the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
      val bytes = stream.toByteArray()
      // The bitmap is recycled only after its bytes are copied out, so it must not be used after
      // this point.
      bitmap.recycle()
      result.success(bytes)
    }
  }

  /**
   * Sends an onClusterTap message for the cluster behind the clicked marker, but only when a click
   * listener is set and the cluster holds at least one item. Always returns false, so the click is
   * never reported as consumed.
   */
  @Suppress("UNCHECKED_CAST")
  override fun onMarkerClick(marker: MapMarker): Boolean {
    val renderer = target as ClusterRenderer
    val listener = renderer.clickListener
    if (listener != null) {
      val cluster = renderer.markerCache.clusters[marker] as ItemGroup
      val controller = listener as ClusterController
      if (cluster.size > 0) {
        // The cluster manager id is taken from the first item of the cluster.
        val clusterData = Convert.toCluster(
            (cluster.items() as Collection<ClusterItem>).toTypedArray()[0].clusterManagerId, cluster)
        val replyResult = VoidResult()
        val callbacks = controller.callbacks
        // The channel name ends with the callbacks' suffix, so each suffix addresses its own
        // receiver on the Dart side.
        val channelName = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.onClusterTap" + callbacks.suffix
        val codec = MapsApi.Codec.INSTANCE
        val messenger = callbacks.messenger
        val channel = MessageChannel<Any?>(messenger, channelName, codec, null)
        val list = Collections.singletonList(clusterData)
        channel.send(ArrayList(list), ReplyHandler(replyResult, channelName, 2))
      }
    }
    return false
  }
}
