// Stand-in for Firebase's proxied notification message.
package cloud

import android.content.Intent

class ProxiedMessage(val intent: Intent)
