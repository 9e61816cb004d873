/*
 * Each call returns a new MutableLiveData of Any? whose value reads null until a value is set.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData

/**
 * Lazy factory for [MainViewModel.preServers].
 */
internal object PreServersInit : () -> MutableLiveData<Any?> {
    override fun invoke(): MutableLiveData<Any?> = MutableLiveData()
}
