// Stand-in for the DT Exchange (Inneractive) ad manager of the FairBid SDK: the settings the app
// makes after mediation starts are kept, nothing else.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    var logLevel = 0
        private set
    var gdprConsent: Boolean? = null
        private set
    var childAudience = false
        private set

    @JvmStatic
    fun setLogLevel(level: Int) {
        logLevel = level
    }

    @JvmStatic
    fun setGdprConsent(consent: Boolean) {
        gdprConsent = consent
    }

    @JvmStatic
    fun currentAudienceIsAChild() {
        childAudience = true
    }
}
