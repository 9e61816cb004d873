/*
 * Returns a new MutableLiveData of Any? that reads null until a value is set.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData

/**
 * Lazy factory for [MainViewModel.isRunning].
 */
internal object IsRunningInit : () -> MutableLiveData<Any?> {
    override fun invoke(): MutableLiveData<Any?> = MutableLiveData()
}
