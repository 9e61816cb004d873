// Stand-in for the FairBid SDK's listener types and data classes (see com.fyber.FairBid).
package com.fyber.fairbid.ads

import com.fyber.fairbid.ads.mediation.MediatedNetwork

interface FairBidListener {
    fun mediationStarted()
    fun mediationFailedToStart(errorMessage: String, errorCode: Int)
    fun onNetworkStarted(network: MediatedNetwork)
    fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String)
}

class ImpressionData
