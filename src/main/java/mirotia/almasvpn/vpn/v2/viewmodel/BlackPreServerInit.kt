/*
 * Each call returns a new MutableLiveData that starts with its own empty, mutable StrConfig list.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import androidx.lifecycle.MutableLiveData
import mirotia.almasvpn.vpn.mainApp.api.Data

internal object BlackPreServerInit : () -> MutableLiveData<ArrayList<Data.StrConfig>> {
    override fun invoke(): MutableLiveData<ArrayList<Data.StrConfig>> = MutableLiveData(arrayListOf())
}
