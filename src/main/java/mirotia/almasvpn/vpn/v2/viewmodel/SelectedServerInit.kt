/*
 * Each call creates a separate MutableLiveData with no initial value, so reading it gives null
 * until set.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData

/**
 * Lazy factory for [MainViewModel.selectedServer].
 */
internal object SelectedServerInit : () -> MutableLiveData<Any?> {
    override fun invoke(): MutableLiveData<Any?> = MutableLiveData()
}
