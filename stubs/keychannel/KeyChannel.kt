// Stand-in for the Flutter key event channel's response handler.
package keychannel

interface KeyChannel {
    interface ResponseHandler
}
