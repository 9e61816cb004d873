// Stand-in for the FairBid SDK's Interstitial and Rewarded entry points (see com.fyber.FairBid):
// a request fills at once (onRequestStart, onAvailable); show reports onShow, then onHide once
// the ad is closed (the next main-looper turn), or onCompletion first for a rewarded ad.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener

object Interstitial {
    private var listener: InterstitialListener? = null
    private val filled = mutableSetOf<String>()
    private var requests = 0

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }

    @JvmStatic
    fun disableAutoRequesting(placementId: String) {
    }

    @JvmStatic
    fun isAvailable(placementId: String): Boolean = placementId in filled

    @JvmStatic
    fun request(placementId: String) {
        val requestId = "request-${++requests}"
        FairBid.post {
            listener?.onRequestStart(placementId, requestId)
            filled.add(placementId)
            listener?.onAvailable(placementId)
        }
    }

    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        val shown = filled.remove(placementId)
        FairBid.post {
            if (shown) listener?.onShow(placementId, ImpressionData(placementId))
            else listener?.onShowFailure(placementId, ImpressionData(placementId))
        }
        if (shown) FairBid.post { listener?.onHide(placementId) }
    }
}

object Rewarded {
    private var listener: RewardedListener? = null
    private val filled = mutableSetOf<String>()
    private var requests = 0

    @JvmStatic
    fun setRewardedListener(listener: RewardedListener) {
        this.listener = listener
    }

    @JvmStatic
    fun disableAutoRequesting(placementId: String) {
    }

    @JvmStatic
    fun isAvailable(placementId: String): Boolean = placementId in filled

    @JvmStatic
    fun request(placementId: String) {
        val requestId = "request-${++requests}"
        FairBid.post {
            listener?.onRequestStart(placementId, requestId)
            filled.add(placementId)
            listener?.onAvailable(placementId)
        }
    }
}
