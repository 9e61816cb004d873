// Stand-in for the FairBid (Digital Turbine) ad SDK, which cannot start or reach its servers here.
// Only the members the app calls: start reports mediationStarted; requests fill at once; show
// reports onShow and then onHide. Callbacks are posted to the main looper, as an SDK would deliver
// them.
package com.fyber

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.fyber.fairbid.ads.FairBidListener

class FairBid private constructor() {
    private var listener: FairBidListener? = null

    fun enableLogs(): FairBid = this
    fun disableAutoRequesting(): FairBid = this
    fun withFairBidListener(listener: FairBidListener): FairBid = apply { this.listener = listener }

    fun start(activity: Activity) {
        post { listener?.mediationStarted() }
    }

    companion object {
        const val SDK_VERSION = "stand-in"

        @JvmStatic
        fun configureForAppId(appId: String?): FairBid = FairBid()

        @JvmStatic
        fun getSdkVersion(): String = SDK_VERSION

        internal fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
