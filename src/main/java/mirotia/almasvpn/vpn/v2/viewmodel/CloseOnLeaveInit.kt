/*
 * Each call returns a new MutableLiveData flag that starts at false rather than null.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData

/**
 * Lazy factory for [MainViewModel.closeOnLeave].
 */
internal object CloseOnLeaveInit : () -> MutableLiveData<Boolean> {
    override fun invoke(): MutableLiveData<Boolean> = MutableLiveData(false)
}
