/*
 * Drives the main VPN screen from the shared view model's vpnState: render maps each state to a
 * status listener, labels and the progress bar. A tap on the action button either connects, first
 * showing the BeforeConnect interstitial if one is loaded, or disconnects through a loading dialog
 * and a coroutine. Once an ad hides, fails or is unavailable, afterAd resumes the flow that showed
 * it. Only one StatusListener is active at a time: setStatus finishes the old one before starting
 * the next. Companion functions take the fragment as an argument, so helper classes can reach its
 * private binding, progress and dialog state.
 */
package mirotia.almasvpn.vpn.mainApp

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import ads.AdFragment
import ads.AdPlacement
import app.feedback.FeedbackSheet
import app.feedback.StatusDialog
import app.ui.bindings.LinearProgressBinding
import app.ui.bindings.NavDrawerBinding
import callbacks.StatusListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import mirotia.almasvpn.vpn.v2.viewmodel.VPNState

/**
 * The main screen: connect, result, disconnect and the drawer's actions.
 */
class MainFragment : AdFragment() {

    /**
     * activityViewModels shares one MainViewModel with the activity and its other fragments, so
     * state set on the splash screen is seen here.
     */
    val viewModel: MainViewModel by activityViewModels()
    var lang: String = ""
    var langChanged = false
    private var loadingDialog: Dialog? = null
    private var binding: NavDrawerBinding? = null
    private var progress: LinearProgressBinding? = null
    /**
     * Starts as an empty listener so the first setStatus has something to finish.
     */
    private var status: StatusListener = EmptyCallback()
    // The placement whose ad is on screen; its flow goes on when the ad hides or fails.
    private var shownAd: AdPlacement? = null
    // The result's IP lookup and connection timer.
    private var resultJob: Job? = null
    /**
     * The current hint popup; it is dismissed before a new one is shown and when the view is
     * destroyed.
     */
    private var spotlight: PopupWindow? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        lang = host.getLanguageCode()
        val b = NavDrawerBinding.inflate(inflater, container, false)
        binding = b
        // The progress bar lives in an included layout, bound separately from the root by its
        // include id.
        progress = LinearProgressBinding.bind(b.root.findViewById(R.id.linear_progress_include))
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Not null here, because onCreateView set it just before.
        val b = binding!!
        b.actionButton.setOnClickListener {
            val state = viewModel.vpnState.value
            // A null state counts as not connected; every other state, CONNECTING included, leads
            // to disconnect.
            if (state == null || state == VPNState.NOT_CONNECTED) connect() else disconnect()
        }
        b.iconImage.setOnClickListener { b.drawer.openDrawer(GravityCompat.START) }
        b.footerText.setOnClickListener { showFeedback() }
        b.navigationView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_language -> showDialog(StatusDialog(requireContext(), StatusDialog.DialogType.Lang, null, LanguageChangeListener(this)))
                // Each action object is created and invoked at once through its invoke operator.
                R.id.nav_privacy -> OpenPrivacyLinkAction(this)()
                R.id.nav_terms -> OpenTermsLinkAction(this)()
                R.id.nav_rate -> showFeedback()
            }
            b.drawer.closeDrawers()
            true
        }
        // Picks a server only when none is selected yet, so returning to this screen keeps an
        // earlier selection.
        if (viewModel.selectedServer.value == null) {
            viewModel.findNewServer()
        }
        viewModel.vpnState.observe(viewLifecycleOwner) { render(it) }
        // Starts loading the BeforeConnect ad early, so it may be ready when connect is tapped.
        loadAd(AdPlacement.BeforeConnect)

        // An update offer takes precedence; the review prompt shows only when there is no update.
        val update = viewModel.hasUpdate()
        if (update != null) {
            val dialog = StatusDialog(requireContext(), StatusDialog.DialogType.Update, update)
            dialog.addButton(getString(R.string.btn_update)) { OpenStoreListingAction(this)() }
            dialog.addButton(getString(R.string.global_btn_text_later)) { dialog.dismiss() }
            showDialog(dialog)
        } else if (viewModel.isShowReview()) {
            showFeedback()
        }
        // Tied to the view's lifecycle, so the delayed work is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch { DelayedStartCoroutine(this@MainFragment).run() }
    }

    override fun onDestroyView() {
        // The popup and the loading dialog are closed before the bindings are dropped, so neither
        // outlives the view.
        spotlight?.dismiss()
        loadingDialog?.dismiss()
        binding = null
        progress = null
        super.onDestroyView()
    }

    override fun handleBackPress() {
        binding?.drawer?.closeDrawers()
    }

    /**
     * Order matters: the old listener stops before the new one starts, e.g. a connecting animation
     * ends before the disconnecting one begins.
     */
    private fun setStatus(listener: StatusListener) {
        status.onFinished()
        status = listener
        listener.onStarted()
    }

    private fun render(state: VPNState?) {
        // States can still arrive after onDestroyView; with no binding, the update is dropped.
        val b = binding ?: return
        when (state) {
            VPNState.CONNECTING -> setStatus(ConnectingTextCallback(b.root, this))
            VPNState.CONNECTED -> {
                setStatus(EmptyCallback())
                // The AfterConnect ad is loaded only when the view model has a placement for it.
                val loadAfterConnect = viewModel.getAdPlacement(AdPlacement.AfterConnect) != null
                host.initSdk(MediationListener(loadAfterConnect, this))
                val bar = progress!!.progressBar
                // Reset to 0 before the animation fills the bar.
                bar.progress = 0
                viewLifecycleOwner.lifecycleScope.launch {
                    ProgressAnimationCoroutine(3, bar, 25, loadAfterConnect, this@MainFragment).run()
                }
            }
            // A connection that already existed goes straight to the result view, skipping the
            // progress animation.
            VPNState.CONNECTED_BEFORE -> goToResultFromAd(this)
            else -> {
                setStatus(EmptyCallback())
                // Stops the IP lookup and the running timer, so the label stops updating.
                resultJob?.cancel()
                progress!!.progressBar.progress = 0
                progress!!.labelText.text = ""
                b.subtitleText.setText(R.string.status_disconnected)
                b.root.findViewById<TextView>(R.id.text_loading_status).setText(R.string.vpn_disconnect_desc)
                b.actionButton.setText(R.string.btn_connect)
            }
        }
    }

    private fun connect() {
        setStatus(ProgressTextCallback(binding!!.root, this))
        // With a loaded ad, afterAd starts the connection once the ad ends; without one, the
        // connection starts directly.
        if (isAdLoaded(AdPlacement.BeforeConnect)) {
            showAd(AdPlacement.BeforeConnect)
        } else {
            startConnect()
        }
    }

    private fun startConnect() {
        // Connecting waits on consent; a refusal resets the state to NOT_CONNECTED, so render
        // turns the button back to Connect.
        askVpnConsent { allowed ->
            if (allowed) {
                viewModel.selectNormalServerToConnect()
                host.startV2ray()
            } else {
                viewModel.vpnState.value = VPNState.NOT_CONNECTED
            }
        }
    }

    private fun disconnect() {
        // The timer is stopped first, so it does not keep writing while disconnecting.
        resultJob?.cancel()
        setStatus(DisconnectingTextCallback(binding!!.root, this))
        val dialog = StatusDialog(requireContext(), StatusDialog.DialogType.LoadingText)
        dialog.addText(getString(R.string.loading_status_disconnect))
        // Kept so that afterAd and getLoadingDialog can dismiss it once the stop goes ahead.
        loadingDialog = dialog
        showDialog(dialog)
        viewLifecycleOwner.lifecycleScope.launch { InterstitialStopCoroutine(1, this@MainFragment).run() }
    }

    /** Goes on with the flow that showed the ad, whether it hid, failed or was unavailable. */
    private fun afterAd() {
        // Returns when no ad from this fragment is pending, so a stray callback does nothing;
        // clearing the field first makes a second callback for the same ad a no-op.
        val placement = shownAd ?: return
        shownAd = null
        when (placement) {
            AdPlacement.BeforeConnect -> startConnect()
            AdPlacement.AfterConnect -> goToResultFromAd(this)
            AdPlacement.BeforeDisconnect -> {
                loadingDialog?.dismiss()
                stopVpn()
            }
            else -> {}
        }
    }

    /**
     * All three end results lead to afterAd whatever the placementId; shownAd alone picks the
     * flow.
     */
    override fun onInterstitialHide(placementId: String) = afterAd()

    override fun onInterstitialShowFailed(placementId: String) = afterAd()

    override fun onInterstitialUnavailable(placementId: String) = afterAd()

    private fun showFeedback() {
        val store = OpenStoreListingAction(this)
        val mail = SendReviewEmailAction(this)
        val sheet = FeedbackSheet({
            viewModel.setUserHasRated()
            store()
        }, {
            viewModel.setUserHasRated()
            mail(it)
        })
        // The sheet is a fragment, not a Dialog, so its open count is tracked by hand and released
        // on ON_DESTROY.
        dialogOpened()
        sheet.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) dialogClosed()
        })
        // Shown through childFragmentManager, so the sheet belongs to this fragment.
        sheet.show(childFragmentManager, "feedback")
    }

    private fun showResult(status: TextView) {
        // Only one result job runs at a time; a new one replaces the last.
        resultJob?.cancel()
        val label = progress!!.labelText
        resultJob = viewLifecycleOwner.lifecycleScope.launch {
            // The IP lookup runs in a child coroutine, so the timer starts at once; cancelling
            // resultJob stops both.
            launch {
                val info = viewModel.getIpInfo()
                status.text = getString(R.string.result_ip, info.ip, info.country)
            }
            // Treated as epoch seconds, since it is subtracted from the current time divided by
            // 1000.
            val start = viewModel.getConnectionStartTime()
            while (true) {
                val s = System.currentTimeMillis() / 1000 - start
                // E.g. s = 3725 gives 01:02:05; hours are not wrapped, so 360000 seconds shows
                // 100:00:00.
                label.text = String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                delay(1000)
            }
        }
    }

    fun restartVpn() {
        host.restartActivity()
        viewLifecycleOwner.lifecycleScope.launch { DelayedRestartCoroutine(this@MainFragment).run() }
    }

    fun stopVpn() {
        host.resetVpnState()
    }

    fun loadAd(placement: AdPlacement) {
        host.loadInterstitial(placement)
    }

    fun isAdLoaded(placement: AdPlacement): Boolean = host.isInterstitialAvailable(placement)

    fun showAd(placement: AdPlacement) {
        // Recorded before showing, so a callback fired during showInterstitial still finds the
        // placement.
        shownAd = placement
        host.showInterstitial(placement)
    }

    companion object {
        /**
         * Points at the control that fits the current state, once per state.
         */
        fun showSpotlightFromState(fragment: MainFragment) {
            val b = fragment.binding ?: return
            val state = fragment.viewModel.vpnState.value ?: VPNState.NOT_CONNECTED
            // The key is per state, e.g. spotlight_CONNECTING, so each state's hint is tracked
            // apart.
            val key = "spotlight_" + state.name
            if (!fragment.viewModel.isShowDialog(key)) {
                return
            }
            // The when must cover every VPNState for this destructuring to compile, so a new state
            // needs a branch here.
            val (target, text) = when (state) {
                VPNState.NOT_CONNECTED -> b.actionButton to R.string.spotlight_connect
                VPNState.CONNECTING -> b.root.findViewById<View>(R.id.text_loading_status) to R.string.spotlight_connecting
                VPNState.CONNECTED, VPNState.CONNECTED_BEFORE -> b.actionButton to R.string.spotlight_disconnect
            }
            fragment.viewModel.setDialogShow(key)
            val label = TextView(fragment.requireContext()).apply {
                setText(text)
                setBackgroundColor(Color.WHITE)
                setPadding(24, 16, 24, 16)
            }
            fragment.spotlight?.dismiss()
            // Focusable and outside-touchable, so a tap anywhere else dismisses the popup.
            fragment.spotlight = PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
                isOutsideTouchable = true
                showAsDropDown(target)
            }
        }

        /**
         * Lets helper classes reach the private loading dialog.
         */
        fun getLoadingDialog(fragment: MainFragment): Dialog? = fragment.loadingDialog

        /**
         * The result: the server's name, IP and country, and the time since the connection started.
         */
        fun goToResultFromAd(fragment: MainFragment) {
            val b = fragment.binding ?: return
            fragment.setStatus(EmptyCallback())
            b.subtitleText.setText(R.string.status_connected)
            b.actionButton.setText(R.string.btn_disconnect)
            // A full bar, matching a finished connect animation.
            fragment.progress!!.progressBar.progress = 100
            fragment.viewModel.selectedServer.value?.let {
                b.captionText.text = fragment.viewModel.getConfigNameForButton(it)
            }
            fragment.showResult(b.root.findViewById(R.id.text_loading_status))
            // Preloads the BeforeDisconnect ad, so it may be ready when disconnect is tapped.
            fragment.loadAd(AdPlacement.BeforeDisconnect)
        }
    }
}
