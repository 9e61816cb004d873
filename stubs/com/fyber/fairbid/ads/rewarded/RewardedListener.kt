// Stand-in for the FairBid SDK's rewarded listener (see com.fyber.FairBid).
package com.fyber.fairbid.ads.rewarded

import com.fyber.fairbid.ads.ImpressionData

interface RewardedListener {
    fun onAvailable(placementId: String)
    fun onUnavailable(placementId: String)
    fun onRequestStart(placementId: String, requestId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onHide(placementId: String)
    fun onClick(placementId: String)
    fun onCompletion(placementId: String, userRewarded: Boolean)
}
