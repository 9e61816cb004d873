/*
 * Robolectric tests of MainFragment inside BaseActivity, covering several user flows: connecting
 * and disconnecting around interstitial ads, failing over from a refusing server, VPN consent,
 * switching language, the update dialog and links, the spotlight hint, and the star-rating
 * feedback sheet. Every test starts with open. It launches the activity and replaces the view
 * model's HTTP client with one that answers every request with fixed JSON. It then seeds the
 * selected server and any other LiveData, and shows the fragment. The helpers press views, fire
 * drawer items, run started services and advance the main looper's clock, so each test reads as a
 * sequence of user actions.
 */
package mirotia.almasvpn.vpn.mainApp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.feedback.FeedbackSheet
import app.feedback.StatusDialog
import com.fyber.fairbid.ads.Interstitial
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.mainApp.api.Data
import mirotia.almasvpn.vpn.v2.service.V2RayVpnService
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import mirotia.almasvpn.vpn.v2.viewmodel.VPNState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import mirotia.almasvpn.vpn.idleMainLooper
import mirotia.almasvpn.vpn.runStartedServices
import mirotia.almasvpn.vpn.startBaseActivityLoaded
import mirotia.almasvpn.vpn.stopRunningService
import mirotia.almasvpn.vpn.waitOnMainLooper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This socket is bound to an ephemeral loopback port with a backlog of 50. The OS queue
     * completes incoming connects without any accept call, so a server config pointing here is
     * reachable. It is closed in tearDown.
     */
    private val listener = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val store = "https://play.google.com/store/apps/details?id=mirotia.almasvpn.vpn"
    private lateinit var activity: BaseActivity
    private lateinit var vm: MainViewModel
    private lateinit var f: MainFragment
    private lateinit var controller: ActivityController<BaseActivity>

    @After
    fun tearDown() {
        // This stops any VPN service a test left running, using the view model, before the socket
        // closes.
        stopRunningService(vm)
        listener.close()
    }

    /**
     * This advances the paused main looper's clock by ms and runs every task that falls due in
     * that window. Delayed coroutines and ad timers are reached this way.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * This builds a plain ("raw") vless config for a loopback port, with the name after '#'. The
     * "N" argument appears in front of the name in the caption, as in "N・Srv".
     */
    private fun server(port: Int, name: String) = Data.StrConfig(
        "raw", "vless://376b0ef4-a58c-4c00-ac18-87fe902625ba@127.0.0.1:$port?type=tcp&security=none#$name",
        null, null, null, "N", null
    )

    /**
     * BaseActivity with MainFragment on screen; [prepare] sets the view model's state first. The IP
     * lookup (ip-api) is answered here, not by the outside host.
     */
    private fun open(selected: Data.StrConfig = server(listener.localPort, "Srv"), rated: Boolean = true, prepare: MainViewModel.() -> Unit = {}) {
        controller = startBaseActivityLoaded()
        activity = controller.get()
        vm = ViewModelProvider(activity)[MainViewModel::class.java]
        // The interceptor returns a 200 response built from the request without any network call.
        // newBuilder keeps the client's other settings.
        val ipApi = vm.httpClient.newBuilder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"query":"192.0.2.7","country":"Testland"}""".toResponseBody()).build()
        }.build()
        // The declared field is written by reflection with access forced, so every later request
        // from the view model goes through the intercepting client.
        MainViewModel::class.java.getDeclaredField("httpClient").apply { isAccessible = true }.set(vm, ipApi)
        vm.selectedServer.value = selected
        // Tests are rated by default, because an unrated user is offered the feedback sheet on
        // open, which would cover the fragment.
        if (rated) vm.setUserHasRated()
        vm.prepare()
        vm.stopListenBroadcast()
        vm.startListenBroadcast()
        activity.replaceFragment(MainFragment(), true)
        idleMainLooper()
        // The cast fails the test unless the new MainFragment is on top.
        f = activity.getTopFragment() as MainFragment
    }

    private fun text(id: Int) = f.requireView().findViewById<TextView>(id).text.toString()
    private fun str(id: Int) = activity.getString(id)

    /**
     * This is a depth-first search: the view itself first, then each child in order. It returns
     * the first match cast to T, or null. The cast is unchecked, so a wrong T only fails where the
     * result is used.
     */
    private fun <T : View> View.find(match: (View) -> Boolean): T? {
        @Suppress("UNCHECKED_CAST")
        if (match(this)) return this as T
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find<T>(match)?.let { return it }
        return null
    }

    /**
     * This matches any TextView, which includes Button. A label that is not found makes !! throw
     * before the click.
     */
    private fun View.click(label: String) = find<View> { it is TextView && it.text.toString() == label }!!.performClick()

    /**
     * This runs the drawer item's action as if it were selected, without opening the drawer, then
     * lets the posted work run.
     */
    private fun menu(id: Int) {
        f.requireView().findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0)
        idleMainLooper()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees only newer starts. The
     * intent must be ACTION_VIEW, and its data URI is returned as text, or null if nothing
     * started.
     */
    private fun startedView(): String? = shadowOf(activity).nextStartedActivity?.also {
        assertEquals(Intent.ACTION_VIEW, it.action)
    }?.data?.toString()

    /**
     * Exactly one service start must be pending. It is run, and the looper drained so the
     * service's replies reach the fragment.
     */
    private fun runStartedService() {
        assertEquals(1, runStartedServices())
        idleMainLooper()
    }

    private fun pressButton() {
        f.requireView().findViewById<View>(R.id.action_button).performClick()
        idleMainLooper()
    }

    @Test
    fun connectShowsResultAfterTheAdThenDisconnects() {
        // Four placements are created, and the second argument is false only for "sp".
        val places = listOf("bd", "ac", "sp", "bc").map { Data.AdPlacement(it, it != "sp") }
        open {
            versionConfig.value = Data.VersionConfig(true, Data.AdService(Data.DigitalTurbine("app", places)))
        }
        pressButton()
        runStartedService()
        assertEquals(str(R.string.loading_status_connecting), text(R.id.text_loading_status))
        waitOnMainLooper { vm.vpnState.value == VPNState.CONNECTED }
        assertTrue(Interstitial.isAvailable("ac")) // MediationListener loaded the after-connect ad
        idleFor(4100) // progress, then the ad shows and hides
        assertFalse(Interstitial.isAvailable("ac"))
        assertEquals(100, f.requireView().findViewById<LinearProgressIndicator>(R.id.progress_bar).progress)
        assertEquals("N・Srv", text(R.id.caption_text))
        assertEquals(str(R.string.status_connected), text(R.id.subtitle_text))

        // Once connected, the status line switches to the country and IP from open's interceptor.
        waitOnMainLooper { text(R.id.text_loading_status) == "192.0.2.7 (Testland)" }
        assertTrue(Interstitial.isAvailable("bd"))
        pressButton()
        assertEquals(str(R.string.loading_status_disconnect), text(R.id.text_loading_status))
        // At this point the latest dialog is the loading dialog shown by the disconnect press.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        idleFor(1100) // InterstitialStopCoroutine, before-disconnect ad, then stop
        assertFalse(Interstitial.isAvailable("bd"))
        assertFalse(loading.isShowing)
        assertEquals(VPNState.NOT_CONNECTED, vm.vpnState.value)
        assertFalse(V2RayVpnService.running)
        assertEquals(str(R.string.btn_connect), text(R.id.action_button))
    }

    @Test
    fun refusingServerFailsOverToAnother() {
        // Binding a socket and closing it at once leaves a port with no listener, so connections
        // to it are refused.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val good = server(listener.localPort, "Good")
        // The selected server is the refusing one. The server list holds one category with only
        // Good in it to fail over to.
        open(server(closed, "Bad")) {
            val category = Data.ParsedCategory(true, "cat", null, listOf(good))
            servers.value = Data.ParsedServerConfig("cat", null, null, null, null, null, null, listOf(category), null)
        }
        pressButton()
        runStartedService()
        // After the first start fails, the selection moves to Good. After the 1100 ms idle, a
        // second service start is pending.
        waitOnMainLooper { vm.selectedServer.value == good }
        idleFor(1100)
        runStartedService()
        waitOnMainLooper { vm.vpnState.value == VPNState.CONNECTED }
        idleFor(4100) // no ad config: straight to the result
        assertEquals("N・Good", text(R.id.caption_text))
    }

    @Test
    fun connectAsksForVpnConsentFirst() {
        open()
        // Any non-null prepare result means consent is needed, so pressing connect first shows the
        // permission dialog.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // This presses connect, checks the dialog title, taps Allow, and returns the consent
        // intent launched for a result. Each call consumes that intent.
        fun allow(): Intent {
            pressButton()
            val dialog = ShadowDialog.getLatestDialog() as StatusDialog
            assertEquals(str(R.string.premission_title), dialog.getTitleView()!!.text.toString())
            dialog.getContainer()!!.click(str(R.string.btn_allow))
            idleMainLooper()
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        // A cancelled consent starts no service and shows the disconnect description.
        shadowOf(activity).receiveResult(allow(), Activity.RESULT_CANCELED, null)
        idleMainLooper()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(str(R.string.vpn_disconnect_desc), text(R.id.text_loading_status))

        shadowOf(activity).receiveResult(allow(), Activity.RESULT_OK, null)
        idleMainLooper()
        runStartedService()
        assertTrue(V2RayVpnService.running)
    }

    @Test
    fun pickingDeutschRestartsInGermanAndTheCurrentLanguageDoesNothing() {
        open()
        // Choosing the language already in use starts nothing. Choosing Deutsch starts a new
        // activity, whose intent is launched to check that it comes up as "de".
        menu(R.id.nav_language)
        (ShadowDialog.getLatestDialog() as StatusDialog).getContainer()!!.click("English")
        idleMainLooper()
        assertNull(shadowOf(activity).nextStartedActivity)

        menu(R.id.nav_language)
        (ShadowDialog.getLatestDialog() as StatusDialog).getContainer()!!.click("Deutsch")
        idleMainLooper()
        val intent = shadowOf(activity).nextStartedActivity
        val restarted = Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()
        assertEquals("de", restarted.getLanguageCode())
    }

    @Test
    fun updateDialogAndLinksSendViewIntents() {
        open {
            // Both values are set during open. The update config makes the fragment show the
            // update dialog at once, and the links feed the privacy and terms menu items.
            versionConfig.value = Data.VersionConfig(update = Data.Update(true, 200))
            config.value = Data.Ad(privacyLink = "https://example.com/privacy", termsLink = "https://example.com/terms")
        }
        val dialog = ShadowDialog.getLatestDialog() as StatusDialog
        assertEquals(str(R.string.update_title), dialog.getTitleView()!!.text.toString())
        dialog.getContainer()!!.click(str(R.string.btn_update))
        // Update sends a view intent for the store URL, and Later then dismisses the dialog.
        assertEquals(store, startedView())
        dialog.getContainer()!!.click(str(R.string.global_btn_text_later))
        assertFalse(dialog.isShowing)

        menu(R.id.nav_privacy)
        assertEquals("https://example.com/privacy", startedView())
        menu(R.id.nav_terms)
        assertEquals("https://example.com/terms", startedView())
    }

    @Test
    fun spotlightPointsAtTheButtonOncePerState() {
        open()
        idleFor(1100) // DelayedStartCoroutine
        // The spotlight is a PopupWindow whose content is a TextView with the connect hint.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals(str(R.string.spotlight_connect), (popup.contentView as TextView).text.toString())
        popup.dismiss()
        // Reopening keeps the stored app state, so the hint already shown for this state is not
        // shown again.
        open()
        idleFor(1100)
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
    }

    /**
     * The sheet is a child fragment of MainFragment. single fails if none or several are attached.
     */
    private fun sheet() = f.childFragmentManager.fragments.filterIsInstance<FeedbackSheet>().single()

    /**
     * This sets the sheet's rating bar, presses Send and drains the looper. It returns the same
     * sheet object, so callers can check isAdded after the sheet has routed.
     */
    private fun rate(stars: Int): FeedbackSheet {
        val sheet = sheet()
        val root = sheet.requireView()
        root.find<RatingBar> { it is RatingBar }!!.rating = stars.toFloat()
        root.click(str(R.string.global_btn_text_send))
        idleMainLooper()
        return sheet
    }

    @Test
    fun feedbackSheetRoutesByStars() {
        open(rated = false) // an unrated user is offered the sheet on open
        // Five stars opens the store page, removes the sheet and records the rating.
        val high = rate(5)
        assertEquals(store, startedView())
        assertFalse(high.isAdded)
        assertTrue(vm.getUserHasRated())

        menu(R.id.nav_rate)
        // Two stars keeps the sheet and moves it to a text-input step.
        val low = rate(2)
        val input = low.requireView()
        input.click(str(R.string.global_btn_text_send_feedback)) // empty text keeps the sheet
        idleMainLooper()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(low.isAdded)

        // With text entered, Send feedback opens a chooser wrapping a mailto intent whose body is
        // URL-encoded ("too slow" becomes too%20slow), and removes the sheet.
        input.find<EditText> { it is EditText }!!.setText("too slow")
        input.click(str(R.string.global_btn_text_send_feedback))
        idleMainLooper()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.data.toString().startsWith("mailto:?subject=REVIEW&body=too%20slow"))
        assertFalse(low.isAdded)
    }

    @Test
    fun feedbackSheetRestoredAfterProcessDeathCloses() {
        open()
        menu(R.id.nav_rate)
        rate(2) // the text-input step shows
        // The saved bundle holds the sheet at its text step. A new activity created from it takes
        // the path a restart after process death would.
        val state = Bundle().also { controller.saveInstanceState(it) }
        val restored = Robolectric.buildActivity(BaseActivity::class.java).create(state).start().resume().visible().get()
        idleMainLooper()
        val main = restored.getTopFragment() as MainFragment
        // The restored MainFragment carries no FeedbackSheet, so the sheet is not brought back
        // from saved state.
        assertTrue(main.childFragmentManager.fragments.none { it is FeedbackSheet })
    }
}
