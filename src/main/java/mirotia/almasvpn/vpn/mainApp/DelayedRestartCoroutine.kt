/*
 * Waits one second, then calls MainFragment.showSpotlightFromState for the fragment.
 */
package mirotia.almasvpn.vpn.mainApp

import kotlinx.coroutines.delay

class DelayedRestartCoroutine(private val fragment: MainFragment) {

    suspend fun run() {
        delay(1000)
        MainFragment.showSpotlightFromState(fragment)
    }

}
