// Stand-in for the DT Exchange (Inneractive) ad manager of the FairBid SDK: the settings the app
// makes after mediation starts are taken and have nothing to act on here.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    @JvmStatic
    fun setLogLevel(level: Int) {
    }

    @JvmStatic
    fun setGdprConsent(consent: Boolean) {
    }

    @JvmStatic
    fun currentAudienceIsAChild() {
    }
}
