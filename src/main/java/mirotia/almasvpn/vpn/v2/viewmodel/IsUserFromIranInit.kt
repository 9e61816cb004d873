/*
 * Each call creates a separate MutableLiveData with no initial value, so observers see nothing
 * until it is set.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData

/**
 * Lazy factory for [MainViewModel.isUserFromIran].
 */
internal object IsUserFromIranInit : () -> MutableLiveData<Any?> {
    override fun invoke(): MutableLiveData<Any?> = MutableLiveData()
}
