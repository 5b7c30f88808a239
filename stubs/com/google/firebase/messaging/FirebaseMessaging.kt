// Stand-in for Firebase Messaging: only whether a proxied notification was handled.
package com.google.firebase.messaging

class FirebaseMessaging {
    var handled = false

    fun h() {
        handled = true
    }
}
