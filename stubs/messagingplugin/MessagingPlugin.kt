// Stand-in for the firebase_messaging Flutter plugin: its channel and message mapping.
package messagingplugin

import channel.MethodChannel
import fcm.Message

object MessageMapper {
    /**
     * Only the id and data are mapped; the plugin also maps the notification, sender and timing
     * fields.
     */
    fun toMap(message: Message): Map<String, Any?> = mapOf("messageId" to message.messageId, "data" to message.data)
}

class MessagingPlugin(val channel: MethodChannel)
