// Stand-in for the FairBid SDK's Interstitial and Rewarded entry points (see com.fyber.FairBid):
// a request fills at once (onRequestStart, onAvailable). An interstitial's show reports onShow,
// then onHide once the ad is closed (the next main-looper turn), or onShowFailure when nothing is
// filled. Rewarded ads are only requested: the app shows none.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener

object Interstitial {
    private var listener: InterstitialListener? = null
    private val fills = Fills()

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }

    @JvmStatic
    fun disableAutoRequesting(placementId: String) {
    }

    @JvmStatic
    fun isAvailable(placementId: String): Boolean = fills.isAvailable(placementId)

    @JvmStatic
    fun request(placementId: String) {
        fills.request(placementId, { id, requestId -> listener?.onRequestStart(id, requestId) }, { listener?.onAvailable(it) })
    }

    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        val shown = fills.take(placementId)
        FairBid.post {
            if (shown) listener?.onShow(placementId, ImpressionData())
            else listener?.onShowFailure(placementId, ImpressionData())
        }
        if (shown) FairBid.post { listener?.onHide(placementId) }
    }
}

object Rewarded {
    private var listener: RewardedListener? = null
    private val fills = Fills()

    @JvmStatic
    fun setRewardedListener(listener: RewardedListener) {
        this.listener = listener
    }

    @JvmStatic
    fun disableAutoRequesting(placementId: String) {
    }

    @JvmStatic
    fun isAvailable(placementId: String): Boolean = fills.isAvailable(placementId)

    @JvmStatic
    fun request(placementId: String) {
        fills.request(placementId, { id, requestId -> listener?.onRequestStart(id, requestId) }, { listener?.onAvailable(it) })
    }
}

/** The filled placements of one ad format: a request fills at once. */
internal class Fills {
    private val filled = mutableSetOf<String>()
    private var requests = 0

    fun isAvailable(placementId: String): Boolean = placementId in filled

    fun take(placementId: String): Boolean = filled.remove(placementId)

    fun request(placementId: String, onRequestStart: (String, String) -> Unit, onAvailable: (String) -> Unit) {
        val requestId = "request-${++requests}"
        FairBid.post {
            onRequestStart(placementId, requestId)
            filled.add(placementId)
            onAvailable(placementId)
        }
    }
}
