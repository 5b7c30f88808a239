// Stand-in for the minified observer interface that the messaging plugin hands its messages to.
package androidx.lifecycle

interface u_2 {
    fun j(o: Any?)
}
