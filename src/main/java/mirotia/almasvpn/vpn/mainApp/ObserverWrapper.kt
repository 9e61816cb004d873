/*
 * Adapts a String callback into a LiveData Observer and exposes the wrapped function through
 * FunctionAdapter, so wrappers compare by the function they hold.
 */
package mirotia.almasvpn.vpn.mainApp

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverWrapper(private val function: (String) -> Unit) : Observer<String>, FunctionAdapter {

    override fun onChanged(value: String) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Equal to any observer adapter that wraps the same function
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    /**
     * Hashing the delegate keeps hashCode consistent with equals, as hash-based collections
     * require for wrappers of the same function.
     */
    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

}
