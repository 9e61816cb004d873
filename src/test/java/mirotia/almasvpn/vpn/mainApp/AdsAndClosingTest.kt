/*
 * Tests ad setup and the rules for when BaseActivity closes itself, on an activity whose splash
 * load has finished. Recorder stands in as the top fragment and logs every ad callback it gets, so
 * the tests can check what reached it and in what order. config puts ad placements into the shared
 * view model; the activity reads them when starting mediation and when loading or showing ads. The
 * closing test covers pausing with a dialog open, a pending forced close, back handling and an
 * orientation change.
 */
package mirotia.almasvpn.vpn.mainApp

import ads.AdFragment
import ads.AdPlacement
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import kotlinx.coroutines.Job
import mirotia.almasvpn.vpn.mainApp.api.Data
import mirotia.almasvpn.vpn.startBaseActivityLoaded
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsAndClosingTest {

    /**
     * Top fragment that logs each callback in order, letting the tests check which calls reached
     * it.
     */
    class Recorder : AdFragment() {
        val calls = mutableListOf<String>()
        override fun onInterstitialAvailable(placementId: String) { calls += "available $placementId" }
        override fun onInterstitialShow() { calls += "show" }
        override fun onInterstitialHide(placementId: String) { calls += "hide $placementId" }
        override fun onRewardedAvailable() { calls += "rewarded" }
        override fun handleBackPress() { calls += "back" }
    }

    /**
     * Activity with its splash done and NoNet dialog dismissed; its view model is shared with the
     * config helper below.
     */
    private val controller = startBaseActivityLoaded()
    private val activity = controller.get()
    private val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
    private val recorder = Recorder()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sets the ad switch and app id. There are four interstitial placements, with s2 switched off,
     * and one rewarded placement, r0.
     */
    private fun config(switch: Boolean?, id: String) {
        val p = { pid: String, on: Boolean -> Data.AdPlacement("ads-$pid", on) }
        viewModel.versionConfig.value = Data.VersionConfig(switch, Data.AdService(Data.DigitalTurbine(id,
            listOf(p("d0", true), p("a1", true), p("s2", false), p("c3", true)), listOf(p("r0", true)))))
    }

    @Test
    fun adsStartWhenSwitchedOnAndReachTopFragment() {
        var started = 0
        val listener = object : FairBidListener {
            override fun mediationStarted() { started++ }
            override fun mediationFailedToStart(errorMessage: String, errorCode: Int) {}
            override fun onNetworkStarted(network: MediatedNetwork) {}
            override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) {}
        }
        // A null switch, and then an empty app id, must each leave mediation unstarted.
        config(null, "app")
        activity.initSdk(listener)
        config(true, "")
        activity.initSdk(listener)
        idle()
        assertEquals(0, started)

        // Each placement takes the entry at its list position: d0, a1, s2, c3. s2 is off, so
        // Splash gets null.
        config(true, "app")
        assertEquals("ads-c3", viewModel.getAdPlacement(AdPlacement.BeforeConnect)?.id)
        assertEquals("ads-a1", viewModel.getAdPlacement(AdPlacement.AfterConnect)?.id)
        assertEquals("ads-d0", viewModel.getAdPlacement(AdPlacement.BeforeDisconnect)?.id)
        assertEquals("ads-r0", viewModel.getAdPlacement(AdPlacement.Rewarded)?.id)
        assertNull(viewModel.getAdPlacement(AdPlacement.Splash))

        // With the recorder on top, initSdk starts mediation. The first load makes no interstitial
        // available yet, and each later initSdk call starts mediation again.
        activity.replaceFragment(recorder, true)
        activity.initSdk(listener)
        activity.loadInterstitial(AdPlacement.BeforeConnect)
        idle()
        assertEquals(1, started)
        assertFalse(activity.isInterstitialAvailable(AdPlacement.BeforeConnect))
        activity.initSdk(listener)
        assertEquals(2, started)

        // The further loads must report one interstitial and one rewarded availability to the
        // recorder, with nothing duplicated.
        activity.loadInterstitial(AdPlacement.BeforeConnect)
        idle()
        activity.loadInterstitial(AdPlacement.BeforeConnect)
        activity.loadRewarded()
        idle()
        assertTrue(activity.isInterstitialAvailable(AdPlacement.BeforeConnect))
        assertEquals(listOf("available ads-c3", "rewarded"), recorder.calls)

        // The ad keeps the app open on pause; once it hides, pausing closes the task.
        activity.showInterstitial(AdPlacement.BeforeConnect)
        // While the ad shows, a pause must not finish the activity. Idling delivers the show and
        // hide callbacks.
        controller.pause()
        assertFalse(activity.isFinishing)
        idle()
        assertEquals(listOf("available ads-c3", "rewarded", "show", "hide ads-c3"), recorder.calls)
        controller.resume().pause()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingRules() {
        // An open dialog must keep a pause from finishing the activity.
        activity.setShowingDialog(true)
        controller.pause()
        assertFalse(activity.isFinishing)
        controller.resume()
        activity.setShowingDialog(false)

        // killOnClose schedules a forced close (after 5 s) instead; resuming cancels it.
        viewModel.killOnClose.value = true
        controller.pause()
        // Reads the private kill job by reflection: it must be active after the pause and
        // cancelled by the resume.
        val killJob = BaseActivity::class.java.getDeclaredField("killJob").apply { isAccessible = true }
        val job = killJob.get(activity) as Job
        assertTrue(job.isActive)
        controller.resume()
        assertTrue(job.isCancelled)
        assertFalse(activity.isFinishing)

        // Back is handed to the top fragment's handleBackPress first; after that, SplashFragment
        // is on top.
        activity.replaceFragment(recorder, false)
        idle()
        activity.onBackPressed()
        idle()
        assertEquals(listOf("back"), recorder.calls)
        assertTrue(activity.getTopFragment() is SplashFragment)

        // A change to landscape must relaunch BaseActivity in a new, cleared task and finish this
        // one.
        val landscape = Configuration(activity.resources.configuration)
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(landscape)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BaseActivity::class.java.name, next.component?.className)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(flags, next.flags and flags)
        assertTrue(activity.isFinishing)
    }
}
