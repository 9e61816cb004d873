/*
 * Returns a new MutableLiveData counter that starts at 0.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData

internal object TriedToPreServerInit : () -> MutableLiveData<Int> {
    override fun invoke(): MutableLiveData<Int> = MutableLiveData(0)
}
