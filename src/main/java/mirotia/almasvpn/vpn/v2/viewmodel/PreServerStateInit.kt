/*
 * Returns a new MutableLiveData that starts at PreServerState.IDLE, so its value is never null at
 * the start.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData

internal object PreServerStateInit : () -> MutableLiveData<PreServerState> {
    override fun invoke(): MutableLiveData<PreServerState> = MutableLiveData(PreServerState.IDLE)
}
