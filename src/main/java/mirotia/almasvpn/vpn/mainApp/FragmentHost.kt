/*
 * Lets a screen swap in another fragment, optionally passing a string or number.
 */
package mirotia.almasvpn.vpn.mainApp

import androidx.fragment.app.Fragment

interface FragmentHost {
    fun replaceFragment(fragment: Fragment, removeFromStack: Boolean = false, dataStr: String? = null, dataInt: Int? = null)
}
