/*
 * Holds only Handler, a marker interface with no members, nested inside Callbacks.
 */
package app.bridge

// Shared callback roles; Handler marks a CallbackHandler.
interface Callbacks {
  interface Handler
}
