// Stand-in for androidx's key response handler and content payload (ContentInfoCompat).
package compat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import keychannel.KeyChannel

class KeyResponseHandler(val callback: Any) : KeyChannel.ResponseHandler

class ContentPayload(val info: ContentInfo) {
    interface Builder {
        fun setLinkUri(uri: Uri?)

        fun setExtras(extras: Bundle?)

        fun build(): ContentPayload
    }

    class PlatformBuilder(clip: ClipData, source: Int) : Builder {
        private val builder = ContentInfo.Builder(clip, source)

        override fun setLinkUri(uri: Uri?) {
            builder.setLinkUri(uri)
        }

        override fun setExtras(extras: Bundle?) {
            builder.setExtras(extras)
        }

        override fun build() = ContentPayload(builder.build())
    }

    class CompatBuilder : Builder {
        lateinit var clip: ClipData
        var source = 0
        private var linkUri: Uri? = null
        private var extras: Bundle? = null

        override fun setLinkUri(uri: Uri?) {
            linkUri = uri
        }

        override fun setExtras(extras: Bundle?) {
            this.extras = extras
        }

        /**
         * This always builds through the platform ContentInfo, which exists only from API 31;
         * androidx's compat builder also works on older releases without it.
         */
        override fun build() = PlatformBuilder(clip, source).also { it.setLinkUri(linkUri); it.setExtras(extras) }.build()
    }
}

object ViewContent {
    fun performReceiveContent(view: View, payload: ContentPayload) = view.performReceiveContent(payload.info)?.let(::ContentPayload)
}
