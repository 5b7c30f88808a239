/*
 * Wraps a platform InputContentInfo built from the constructor arguments. Impl reads back its URIs
 * and description and forwards the permission request. getInputContentInfo returns the platform
 * object itself for callers that need the framework type.
 */
package webview.handlers

import android.content.ClipDescription
import android.net.Uri

/**
 * Content an IME commits: a content URI, its description and an optional link URI, held by the
 * platform's InputContentInfo in `impl`.
 */
class InputContentInfo(
    contentUri: Uri,
    description: ClipDescription,
    linkUri: Uri?,
) {
    val impl = Impl(android.view.inputmethod.InputContentInfo(contentUri, description, linkUri))

    class Impl(
        private val info: android.view.inputmethod.InputContentInfo,
    ) {
        fun requestPermission() = info.requestPermission()

        fun getInputContentInfo(): Any = info

        fun getDescription(): ClipDescription = info.description

        fun getContentUri(): Uri = info.contentUri

        fun getLinkUri(): Uri? = info.linkUri
    }
}
