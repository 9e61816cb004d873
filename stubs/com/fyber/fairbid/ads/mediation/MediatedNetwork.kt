// Stand-in for the FairBid SDK's mediated network type (see com.fyber.FairBid).
package com.fyber.fairbid.ads.mediation

class MediatedNetwork
