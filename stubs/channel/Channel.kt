// Stand-in for the Flutter engine's binary messenger and channels: messages stay in this process.
package channel

typealias Reply = MessageChannel.Reply<Any?>
typealias ChannelReply = MessageChannel.Reply<Any?>

class Messenger {
    private val handlers = HashMap<String, MessageChannel.MessageHandler<Any?>>()

    fun setMessageHandler(name: String, handler: MessageChannel.MessageHandler<Any?>?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    fun send(name: String, message: Any?, reply: Reply?) {
        val handler = handlers[name]
        if (handler == null) reply?.reply(null) else handler.onMessage(message, reply ?: Reply {})
    }
}

/**
 * The codec and task queue are stored but never used, so messages reach the handler unencoded;
 * Flutter's channels encode them through the codec.
 */
class MessageChannel<T>(val messenger: Messenger, val name: String, val codec: Any?, val taskQueue: Any?) {
    fun interface Reply<T> {
        fun reply(reply: T)
    }

    interface MessageHandler<T> {
        fun onMessage(message: T, reply: Reply<T>)
    }

    interface Handler : MessageHandler<Any?>

    fun send(message: Any?, reply: Reply<Any?>?) = messenger.send(name, message, reply)
}

class MethodChannel(val messenger: Messenger, val name: String) {
    fun invokeMethod(method: String, arguments: Any?, callback: Reply?) =
        messenger.send(name, listOf(method, arguments), callback)
}

interface Events {
    interface Sink {
        fun error(code: String, message: String?, details: Any?)
    }
}
