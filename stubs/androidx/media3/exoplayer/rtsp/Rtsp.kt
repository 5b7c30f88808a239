// Stand-in for a minified media player listener marker.
package androidx.media3.exoplayer.rtsp

interface b_2 {
    interface a_2
}
