// Stand-in for the image_picker plugin's delegate, resizer and host API.
package picker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import pigeon.PigeonUtils

class PickerDelegate(val resizer: ImageResizer) {
    val pendingLock = Any()
    var pendingCall: PendingCall? = null
    var pendingResult: String? = null

    class ImageOptions(val maxWidth: Double?, val maxHeight: Double?, val quality: Long)

    class PendingCall(val imageOptions: ImageOptions?, val result: (String?) -> Unit)

    interface PathListener {
        fun onPathReady(path: String)
    }

    fun handleImagePath(path: String?) {
        val call = synchronized(pendingLock) {
            // With no waiting call, the path stays in memory; the plugin keeps it in shared
            // preferences.
            pendingCall.also { if (it == null) pendingResult = path else pendingCall = null }
        }
        call?.result?.invoke(path)
    }
}

class ImageResizer {
    /**
     * Unlike the plugin's resizer, this does not copy EXIF data to the scaled file.
     */
    fun resizeIfNeeded(path: String, maxWidth: Double?, maxHeight: Double?, quality: Int): String? {
        val bitmap = BitmapFactory.decodeFile(path) ?: return path
        val scale = minOf(1.0, (maxWidth ?: Double.MAX_VALUE) / bitmap.width, (maxHeight ?: Double.MAX_VALUE) / bitmap.height)
        if (scale == 1.0) return path
        val file = File(path)
        val scaled = File(file.parentFile, "scaled_" + file.name)
        val format = if (path.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        scaled.outputStream().use {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
                .compress(format, quality, it)
        }
        return scaled.path
    }
}

object PickerMessages {
    interface HostApi

    fun wrapError(e: Throwable) = PigeonUtils.wrapError(e)
}

class PickerPlugin(val delegate: PickerDelegate) : PickerMessages.HostApi {
    fun fetchPendingResult() = synchronized(delegate.pendingLock) {
        delegate.pendingResult.also { delegate.pendingResult = null }
    }
}
