/*
 * Passes each Boolean that a ValueCallback receives on to target, cast according to index. Only
 * index 0 is handled: it treats target as a BooleanReplyCallback, and every other index drops the
 * value.
 */
package app.bridge

import android.webkit.ValueCallback

import webview.BooleanReplyCallback

// Adapts a web view ValueCallback to the reply callback that [index] selects.
class ValueCallbackAdapter(
    @JvmField val index: Int,
    @JvmField val target: Any?) : ValueCallback<Boolean> {

  override fun onReceiveValue(value: Boolean) {
    when (index) {
      // A target of any other type throws ClassCastException here.
      0 -> (target as BooleanReplyCallback).onResult(value)
    }
  }
}
