// Stand-in for the media player's codec info and codec selection.
package codec

import java.util.regex.Pattern
import media.TrackFormat

class CodecInfo(val mimeType: String, private val decodes: Set<String>) {
    /**
     * Only the codec prefix is checked; Media3 also checks profile, level and video size.
     */
    fun isFormatSupported(format: TrackFormat, initializationDataCheck: Boolean) =
        format.codecs == null || format.codecs.substringBefore('.') in decodes
}

object CodecSelector {
    interface Scorer {
        fun score(item: Any?): Int
    }

    val CODEC_PATTERN: Pattern = Pattern.compile("^(dvhe|dvh1|dvav|dva1|dav1)\\..*")

    fun alternativeMimeType(format: TrackFormat): String? {
        if (format.sampleMimeType != "video/dolby-vision") return null
        val matcher = CODEC_PATTERN.matcher(format.codecs ?: "")
        if (!matcher.matches()) return null
        return when (matcher.group(1)) {
            "dvhe", "dvh1" -> "video/hevc"
            "dav1" -> "video/av01"
            else -> "video/avc"
        }
    }
}
