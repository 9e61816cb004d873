/*
 * Advances a progress bar by progressStep once per second. It then shows the after-connect ad when
 * loadAfterConnect is set and that ad is loaded. Otherwise it calls MainFragment.goToResultFromAd.
 */
package mirotia.almasvpn.vpn.mainApp

import ads.AdPlacement
import android.os.Build
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.delay

class ProgressAnimationCoroutine(
    private var repeat: Int,
    private val progressAnim: LinearProgressIndicator,
    private val progressStep: Int,
    private val loadAfterConnect: Boolean,
    private val fragment: MainFragment,
) {

    suspend fun run() {
        // The loop runs repeat + 1 times because it includes 0: repeat 3 gives four steps, so a
        // step of 25 adds 100.
        while (repeat >= 0) {
            delay(1000)
            // Animated setProgress needs API 24 (N); older versions jump by incrementProgressBy
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressAnim.setProgress(progressAnim.progress + progressStep, true)
            } else {
                progressAnim.incrementProgressBy(progressStep)
            }
            repeat--
        }
        if (loadAfterConnect) {
            if (fragment.isAdLoaded(AdPlacement.AfterConnect)) {
                fragment.showAd(AdPlacement.AfterConnect)
            } else {
                MainFragment.goToResultFromAd(fragment)
            }
        } else {
            MainFragment.goToResultFromAd(fragment)
        }
    }

}
