/*
 * Reacts to FairBid mediation events. Once mediation starts, it requests the after-connect ad
 * load, but only when loadAfterConnect was set. Mediation failure and per-network start events are
 * ignored.
 */
package mirotia.almasvpn.vpn.mainApp

import ads.AdPlacement
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork

class MediationListener(
    private val loadAfterConnect: Boolean,
    private val fragment: MainFragment,
) : FairBidListener {

    override fun mediationStarted() {
        if (loadAfterConnect) {
            fragment.loadAd(AdPlacement.AfterConnect)
        }
    }

    override fun mediationFailedToStart(message: String, code: Int) {
    }

    override fun onNetworkStarted(network: MediatedNetwork) {
    }

    override fun onNetworkFailedToStart(network: MediatedNetwork, message: String) {
    }

}
