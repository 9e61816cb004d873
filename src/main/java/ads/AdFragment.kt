package ads

import androidx.fragment.app.Fragment

/**
 * A fragment that BaseActivity forwards the ad SDK callbacks and Back to.
 */
abstract class AdFragment : Fragment() {
    open fun onInterstitialAvailable(placementId: String) {}
    open fun onInterstitialShow() {}
    open fun onInterstitialHide(placementId: String) {}
    open fun onInterstitialShowFailed(placementId: String) {}
    open fun onInterstitialUnavailable(placementId: String) {}
    open fun onRewardedAvailable() {}
    open fun onRewardedShow() {}
    open fun onRewardedHide() {}
    open fun onRewardedShowFailed() {}
    open fun onRewardedCompletion(completed: Boolean) {}
    open fun handleBackPress() {}
}
