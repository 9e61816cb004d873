/*
 * Each draw is random and may repeat an earlier draw, and there is at most one draw per config in
 * the category. The last draw is returned even if it is in blacks. If no category has the resolved
 * name, selectedServer stays null and the final !! throws a NullPointerException.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import app.feedback.ConfigPaths

import mirotia.almasvpn.vpn.mainApp.api.Data

import logging.Logger

/**
 * Picks a random server from the default category of [serverConf], retrying while
 * the pick is in the [blacks] list.
 */
internal class SelectServerTask(
    private val serverConf: Data.ParsedServerConfig,
    private val viewModel: MainViewModel,
    private val blacks: MutableLiveData<ArrayList<Data.StrConfig>>
) {

    suspend operator fun invoke(): Data.StrConfig {
        Logger.log("select server called")
        val defaultCategory = ConfigPaths.resolveDefaultServer(serverConf, viewModel.getApplication<Application>().baseContext)
        var selectedServer: Data.StrConfig? = null
        for (category in serverConf.categories!!) {
            // For example, with 3 configs up to 3 independent random draws are made, so a config
            // not in blacks can still be missed. If blacks holds null, the first draw is accepted.
            if (category.name == defaultCategory) for (y in category.configs!!) {
                selectedServer = category.configs!!.shuffled().take(1)[0]
                if (blacks.value?.contains(selectedServer) == true) continue else break
            }
        }
        Logger.log("selected server $selectedServer")
        return selectedServer!!
    }
}
