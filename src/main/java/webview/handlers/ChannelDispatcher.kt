/*
 * Lets one class stand in for many unrelated callback interfaces. Each callback casts target to
 * the object it serves and forwards work to it; onEvent and onMessage also use type to pick a
 * case. Message cases follow one pattern: read positional arguments from the incoming list, run
 * one platform or plugin call inside try, then send the reply. The reply is a one-element list
 * holding the result (or null), or the list built by the matching wrapError. Other callbacks
 * record dropped events from a cursor, finish picked image paths after optional resizing, pass
 * key-event replies to a pending callback, and turn IME content commits into a payload for a view.
 */
package webview.handlers

import android.content.ClipData
import android.database.Cursor
import android.net.http.SslCertificate
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebStorage

import androidx.core.view.ContentInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

import channel.ChannelReply
import channel.MessageChannel

import compat.ContentPayload
import compat.KeyResponseHandler
import compat.ViewContent

import completion.CompletionListener

import controls.Controller

import dispatch.Dispatcher

import guard.LockGuard

import io.flutter.plugins.webviewflutter.FlutterAssetManager
import io.flutter.plugins.webviewflutter.OverScrollMode
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi

import java.io.File
import java.io.IOException

import keychannel.KeyChannel

import keys.KeyResponder

import listeners.ListenerCollection

import metrics.DroppedEvent

import org.json.JSONException
import org.json.JSONObject

import outcome.Outcome

import persistence.EventStore
import persistence.StoreTask

import picker.PickerDelegate
import picker.PickerMessages
import picker.PickerPlugin

import playback.PlaybackEngine

import player.EventFlags
import player.PlayerEvents
import player.TrackInfo

import results.ErrorWrapper

import state.StateStore

import storage.StorageMessages
import storage.StoragePlugin

import views.ViewFilter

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

/**
 * Only onEvent and onMessage read type; every other callback depends only on what target is.
 * Callers must pair type and target so that the casts in the callback they invoke succeed, or a
 * ClassCastException escapes.
 */
class ChannelDispatcher(
    val type: Int,
    val target: Any,
) : CommitContentListener,
    ListenerCollection.IterationFinishedEvent<Any?>,
    ListenerCollection.Event<Any?>,
    androidx.media3.exoplayer.rtsp.b_2.a_2,
    CompletionListener<Any?>,
    LockGuard.CriticalSection<Any?>,
    EventStore.Function<Any?, Any?>,
    Dispatcher.OutcomeListener,
    MessageChannel.MessageHandler<Any?>,
    PickerDelegate.PathListener,
    MessageChannel.Reply<Any?>,
    ViewFilter.Predicate {

    override fun onPathReady(path: String) {
        val delegate = target as PickerDelegate
        // Only the read of the pending call's options holds delegate.pendingLock; the resize and
        // the hand-off run after the lock is released. Without a pending call or without image
        // options, the path is passed on unchanged.
        val options = synchronized(delegate.pendingLock) {
            delegate.pendingCall?.imageOptions
        }
        if (options != null) {
            val maxWidth = options.maxWidth
            val maxHeight = options.maxHeight
            val quality = options.quality.toInt()
            // resizeIfNeeded may return the same path, a different path, or null; finalPath is
            // handed on in every case, even when null.
            val finalPath = delegate.resizer.resizeIfNeeded(path, maxWidth, maxHeight, quality)
            // The original file is no longer needed once a resized copy exists.
            if (finalPath != null && finalPath != path) {
                File(path).delete()
            }
            delegate.handleImagePath(finalPath)
        } else {
            delegate.handleImagePath(path)
        }
    }

    /**
     * Reads each row as column 0 = count and column 1 = source, starting from the cursor's current
     * position; a row (3, source) records 3 drops for that source. The cursor is not closed here,
     * and the result is always null.
     */
    override fun apply(input: Any?): Any? {
        val store = target as EventStore
        val cursor = input as Cursor
        while (cursor.moveToNext()) {
            val count = cursor.getInt(0)
            val source = cursor.getString(1)
            store.recordDropped(count, DroppedEvent.Reason.MESSAGE_TOO_OLD, source)
        }
        return null
    }

    override fun onOutcome(outcome: Outcome) {
        target as Controller
    }

    override fun onEvent(listener: Any?) {
        when (type) {
            // Type 2 reports the engine's current state to the listener; any other type treats
            // target as TrackInfo and reports it as the changed track info.
            2 -> {
                val inner = target as PlaybackEngine.InternalListener
                (listener as PlayerEvents.Listener).onStateChanged(inner.engine.currentState)
            }

            else -> {
                val tracks = target as TrackInfo
                (listener as PlayerEvents.Listener).onTrackInfoChanged(tracks)
            }
        }
    }

    override fun isInstanceOfAny(view: View): Boolean {
        val classes = target as Array<Class<*>>
        // Class.isInstance also matches subclasses, so a view matches if it is an instance of any
        // listed class or a subtype; an empty array yields false.
        return classes.any { it.isInstance(view) }
    }

    /**
     * Returns the task's result unchanged; exceptions from run propagate to the caller.
     */
    override fun execute(): Any? = (target as StoreTask).run()

    // Only the casts are performed; nothing is forwarded to the listener.
    override fun onIterationFinished(listener: Any?, flags: EventFlags) {
        target as PlaybackEngine
        listener as PlayerEvents.Listener
    }

    override fun onMessage(
        message: Any?,
        reply: ChannelReply,
    ) {
        // When decoding the message succeeds, each case calls reply.reply exactly once. Casts on
        // message made before a try throw out of this method instead of producing an error reply.
        when (type) {
            11 -> {
                // Reads nothing from message. The API must also be a PickerPlugin; a failed cast
                // inside try becomes an error reply from PickerMessages.wrapError.
                val api = target as PickerMessages.HostApi
                var wrapped: ArrayList<Any?> = ArrayList()
                try {
                    wrapped.add(0, (api as PickerPlugin).fetchPendingResult())
                } catch (e: Throwable) {
                    wrapped = PickerMessages.wrapError(e)
                }
                reply.reply(wrapped)
            }

            12 -> {
                val api = target as StorageMessages.HostApi
                var wrapped: ArrayList<Any?> = ArrayList()
                // Element 0 is read as a nullable String outside try, so a malformed message
                // throws rather than replying.
                val argument = (message as ArrayList<*>)[0] as String?
                try {
                    wrapped.add(0, (api as StoragePlugin).lookup(argument))
                } catch (e: Throwable) {
                    wrapped = StorageMessages.wrapError(e)
                }
                reply.reply(wrapped)
            }

            13 -> {
                val manager = target as InstanceManager
                // The identifier is decoded outside try. Inside try, checkNotClosed turns a closed
                // manager into an error reply before any lookup or removal.
                val identifier = (message as List<Any?>)[0] as Long
                val wrapped: List<Any?> =
                    try {
                        manager.checkNotClosed()
                        // The lookup runs before removal, and only a WebViewImpl instance is
                        // destroyed; the identifier is removed from strongInstances whatever the
                        // instance type.
                        val instance = manager.getInstance(identifier)
                        if (instance is WebViewProxy.WebViewImpl) {
                            instance.destroy()
                        }
                        manager.strongInstances.remove(identifier)
                        listOf(null)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            14 -> {
                target as ClientCertRequestProxy
                // Argument 0 is the pending request; after ignore() succeeds the reply is [null].
                val request = (message as List<Any?>)[0] as ClientCertRequest
                val wrapped: List<Any?> =
                    try {
                        request.ignore()
                        listOf(null)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            15 -> {
                target as CookieManagerProxy
                val args = message as List<Any?>
                // Arguments are positional: 0 is the CookieManager, 1 the URL, 2 the cookie
                // string.
                val manager = args[0] as CookieManager
                val url = args[1] as String
                val value = args[2] as String
                val wrapped: List<Any?> =
                    try {
                        manager.setCookie(url, value)
                        listOf(null)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            16 -> {
                target as AssetManagerProxy
                val args = message as List<Any?>
                val assets = args[0] as FlutterAssetManager
                val path = args[1] as String
                val wrapped: List<Any?> =
                    try {
                        val names: List<String> =
                            try {
                                // A null listing becomes an empty list, so the reply is [[]]
                                // rather than [null]. An IOException is rethrown as a
                                // RuntimeException carrying only its message, and the outer catch
                                // then wraps it.
                                val found = assets.assetManager.list(path)
                                if (found == null) ArrayList() else found.asList()
                            } catch (e: IOException) {
                                throw RuntimeException(e.message)
                            }
                        listOf(names)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            17 -> {
                target as HttpAuthHandlerProxy
                val handler = (message as List<Any?>)[0] as HttpAuthHandler
                val wrapped: List<Any?> =
                    try {
                        // The Boolean from useHttpAuthUsernamePassword is sent as the single reply
                        // element.
                        listOf(handler.useHttpAuthUsernamePassword())
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            18 -> {
                target as SslCertificateProxy
                val certificate = (message as List<Any?>)[0] as SslCertificate
                val wrapped: List<Any?> =
                    try {
                        // The issuer object is placed in the reply without conversion.
                        listOf(certificate.issuedBy)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            19 -> {
                target as SslErrorHandlerApi
                val handler = (message as List<Any?>)[0] as SslErrorHandler
                val wrapped: List<Any?> =
                    try {
                        // After proceed() returns, the reply is [null]; a throw becomes an error
                        // reply.
                        handler.proceed()
                        listOf(null)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            20 -> {
                target as ViewApi
                val args = message as List<Any?>
                // Argument 0 is the view and argument 1 the channel enum; the three concrete modes
                // map one-to-one onto View constants.
                val view = args[0] as View
                val mode = args[1] as OverScrollMode
                val wrapped: List<Any?> =
                    try {
                        // UNKNOWN has no native mode and becomes an error reply.
                        when (mode) {
                            OverScrollMode.ALWAYS -> view.overScrollMode = View.OVER_SCROLL_ALWAYS
                            OverScrollMode.IF_CONTENT_SCROLLS ->
                                view.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                            OverScrollMode.NEVER -> view.overScrollMode = View.OVER_SCROLL_NEVER
                            OverScrollMode.UNKNOWN -> throw IllegalArgumentException(
                                "${OverScrollMode.UNKNOWN} doesn't represent a native value.",
                            )
                        }
                        listOf(null)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            21 -> {
                target as WebChromeClientApi
                val args = message as List<Any?>
                // Only WebChromeClientImpl instances pass this cast. Argument 1 is stored on the
                // client as given.
                val client = args[0] as WebChromeClientProxyApi.WebChromeClientImpl
                val enabled = args[1] as Boolean
                val wrapped: List<Any?> =
                    try {
                        client.returnValueForOnConsoleMessage = enabled
                        listOf(null)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            22 -> {
                val api = target as WebStorageProxy
                val identifier = (message as List<Any?>)[0] as Long
                val wrapped: List<Any?> =
                    try {
                        // WebStorage.getInstance returns the process-wide singleton. It is
                        // registered under the identifier the caller supplied.
                        api.registrar.instanceManager.add(identifier, WebStorage.getInstance())
                        listOf(null)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }

            else -> {
                val api = target as WebViewClientApi
                // Builds a new client implementation bound to this proxy and registers it under
                // the caller's identifier; the reply is [null] on success.
                val identifier = (message as List<Any?>)[0] as Long
                val wrapped: List<Any?> =
                    try {
                        // The API must also be a WebViewClientProxy whose registrar is a
                        // ProxyApiRegistrar; otherwise the cast throws and the caller gets an error
                        // reply.
                        val impl = api as WebViewClientProxy
                        val manager = (impl.registrar as ProxyApiRegistrar).instanceManager
                        // API 24+ gets the newer implementation.
                        manager.add(
                            identifier,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                WebViewClientProxy.WebViewClientImpl(impl)
                            } else {
                                WebViewClientProxy.WebViewClientCompatImpl(impl)
                            },
                        )
                        listOf(null)
                    } catch (e: Throwable) {
                        ErrorWrapper.wrapError(e)
                    }
                reply.reply(wrapped)
            }
        }
    }

    override fun onComplete(result: Any?) {
        val store = target as StateStore
        // The completion result is ignored; the store re-emits its current value.
        store.emit(store.current)
    }

    override fun reply(reply: Any?) {
        val handler = target as KeyChannel.ResponseHandler
        // handled stays false for a null reply, or when "handled" is missing or cannot be read as
        // a boolean. In every such case the callback still runs, with false. JSON errors are
        // logged rather than thrown.
        var handled = false
        if (reply != null) {
            try {
                // A reply that is not a JSONObject fails this cast, and the ClassCastException is
                // not caught here.
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((handler as KeyResponseHandler).callback as KeyResponder.PendingEvent.Callback).onHandled(handled)
    }

    override fun commitContent(
        inputContentInfo: InputContentInfo,
        flags: Int,
        opts: Bundle?,
    ): Boolean {
        // Returns true only when performReceiveContent yields null; any other result reports the
        // commit as not accepted.
        val host = target as View
        val sdk = Build.VERSION.SDK_INT
        // extras starts as the caller's bundle. When content info is added, it is replaced by a
        // new Bundle (a copy when one was given), so the caller's bundle is not written to.
        var extras = opts
        // The IME granted read permission on the content URI.
        if (sdk >= Build.VERSION_CODES.N_MR1 &&
            (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0
        ) {
            try {
                inputContentInfo.impl.requestPermission()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed",
                    e,
                )
                // If permission cannot be obtained, the commit ends with false before any clip or
                // payload is built.
                return false
            }
            val payload = inputContentInfo.impl.getInputContentInfo() as Parcelable
            extras =
                if (extras == null) {
                    Bundle()
                } else {
                    Bundle(extras)
                }
            // This key carries the platform InputContentInfo, so a receiver can reach it from the
            // extras.
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", payload)
        }
        val impl = inputContentInfo.impl
        // The clip holds one item, the content URI, labelled with the content's description.
        val clip = ClipData(impl.getDescription(), ClipData.Item(impl.getContentUri()))
        val builder: ContentPayload.Builder
        if (sdk >= Build.VERSION_CODES.S) {
            // Both builders get the same source, SOURCE_INPUT_METHOD, so the receiver sees one
            // source on every API level.
            builder = ContentPayload.PlatformBuilder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        } else {
            val compatBuilder = ContentPayload.CompatBuilder()
            builder = compatBuilder
            // The compat builder takes clip and source as fields instead of constructor arguments.
            compatBuilder.clip = clip
            compatBuilder.source = ContentInfoCompat.SOURCE_INPUT_METHOD
        }
        // Link URI and extras are applied the same way on both builder paths. extras can still be
        // null here when the permission flag was not set and the caller passed no bundle.
        builder.setLinkUri(impl.getLinkUri())
        builder.setExtras(extras)
        return ViewContent.performReceiveContent(host, builder.build()) == null
    }
}
