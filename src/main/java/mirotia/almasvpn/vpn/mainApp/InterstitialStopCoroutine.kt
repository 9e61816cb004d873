/*
 * After waiting the given seconds, shows the before-disconnect ad if loaded; otherwise dismisses
 * any loading dialog and stops the VPN directly.
 */
package mirotia.almasvpn.vpn.mainApp

import ads.AdPlacement
import kotlinx.coroutines.delay
import logging.Logger

class InterstitialStopCoroutine(
    private val seconds: Int,
    private val fragment: MainFragment,
) {

    suspend fun run() {
        // Multiplying by 1000L gives milliseconds as a Long, so 5 becomes 5000 without Int
        // overflow.
        delay(seconds * 1000L)
        if (fragment.isAdLoaded(AdPlacement.BeforeDisconnect)) {
            fragment.showAd(AdPlacement.BeforeDisconnect)
        } else {
            MainFragment.getLoadingDialog(fragment)?.dismiss()
            Logger.log("stopv2ray from on inter failed to show")
            fragment.stopVpn()
        }
    }

}
