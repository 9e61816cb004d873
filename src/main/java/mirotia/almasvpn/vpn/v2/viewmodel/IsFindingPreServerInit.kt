/*
 * Returns a new MutableLiveData flag that starts as false.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData

internal object IsFindingPreServerInit : () -> MutableLiveData<Boolean> {
    override fun invoke(): MutableLiveData<Boolean> = MutableLiveData(false)
}
