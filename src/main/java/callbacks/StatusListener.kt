/*
 * Lifecycle pair for a status display: onStarted when shown, onFinished when replaced.
 */
package callbacks

interface StatusListener {
    fun onStarted()
    fun onFinished()
}
