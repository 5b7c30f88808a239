/*
 * Contract for IME-committed content; commitContent's Boolean tells whether the content was
 * accepted.
 */
package webview.handlers

import android.os.Bundle

/**
 * Receives content that an IME commits to an input connection.
 */
interface CommitContentListener {
    fun commitContent(
        inputContentInfo: InputContentInfo,
        flags: Int,
        opts: Bundle?,
    ): Boolean
}
