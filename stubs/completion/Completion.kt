// Stand-in for a completion listener.
package completion

interface CompletionListener<T> {
    fun onComplete(result: T)
}
