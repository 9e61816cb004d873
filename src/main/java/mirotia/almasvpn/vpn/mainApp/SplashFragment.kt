package mirotia.almasvpn.vpn.mainApp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import ads.AdFragment
import ads.AdPlacement
import app.feedback.NetworkUtil
import app.feedback.Result
import app.feedback.StatusDialog
import app.ui.bindings.ShimmerLoadingBinding
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import mirotia.almasvpn.vpn.v2.viewmodel.PreServerState

/**
 * The loading screen shown first by BaseActivity. It loads the config and server lists, shows
 * NoNet when offline or when loading fails, and, when the config asks for it, connects through a
 * pre-server to show the splash interstitial before opening MainFragment (which offers an update).
 */
class SplashFragment : AdFragment() {

    private val viewModel: MainViewModel by activityViewModels()
    private var binding: ShimmerLoadingBinding? = null

    // Set while the splash ad is awaited; only then, and only for the Splash placement, do ad
    // callbacks count.
    private var waitingForAd = false
    private var left = false
    private var waitJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = ShimmerLoadingBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.fetchDataState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is Result.Success -> setStatus(R.string.loading_status_text)
                is Result.Empty -> if (state.value == true) next()
                is Result.Failure -> showNoNet { viewModel.startApplication() }
                null -> {}
            }
        }
        viewModel.preServerState.observe(viewLifecycleOwner) { state ->
            when (state) {
                PreServerState.CONNECTED -> startSplashAd()
                PreServerState.FAILED -> leavePreServer()
                else -> {}
            }
        }
        load()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Offline, NoNet's button runs this again; online it starts listening to the VPN service and
     * loads the config.
     */
    private fun load() {
        if (!NetworkUtil.isNetworkAvailable(requireContext())) {
            showNoNet { load() }
            return
        }
        setStatus(R.string.loading_status_text)
        viewModel.startListenBroadcast()
        viewModel.startApplication()
    }

    private fun setStatus(text: Int) {
        binding?.statusText?.setText(text)
    }

    private fun showNoNet(retry: () -> Unit) {
        val dialog = StatusDialog(requireContext(), StatusDialog.DialogType.NoNet)
        dialog.addButton(getString(R.string.btn_try_again)) {
            dialog.dismiss()
            retry()
        }
        showDialog(dialog)
    }

    private fun next() {
        if (viewModel.shouldConnectToPreServer()) {
            askVpnConsent { allowed -> if (allowed) startPreServer() else leavePreServer() }
        } else {
            openMain()
        }
    }

    /**
     * The view model rotates the pre-server on failed replies and ends in CONNECTED or FAILED.
     */
    private fun startPreServer() {
        Logger.log("splash: connecting through a pre-server")
        setStatus(R.string.loading_status_connecting)
        viewModel.preServerState.value = PreServerState.FINDING
        viewModel.killOnClose.value = true
        viewModel.selectPreServerToConnect()
        host.startV2ray()
    }

    /**
     * The SDK gets getInitSDKWait() to start and the ad getWaitLoadSplash() to load; past either
     * the splash goes on without it.
     */
    private fun startSplashAd() {
        waitingForAd = true
        waitFor(viewModel.getInitSDKWait())
        host.initSdk(object : FairBidListener {
            override fun mediationStarted() {
                if (!waitingForAd) return
                host.loadInterstitial(AdPlacement.Splash)
                if (host.isInterstitialAvailable(AdPlacement.Splash)) {
                    showSplashAd()
                } else {
                    waitFor(viewModel.getWaitLoadSplash())
                }
            }

            override fun mediationFailedToStart(error: String, code: Int) {
                leavePreServer()
            }

            override fun onNetworkFailedToStart(mediatedNetwork: MediatedNetwork, error: String) {
            }

            override fun onNetworkStarted(mediatedNetwork: MediatedNetwork) {
            }
        })
    }

    private fun waitFor(millis: Long) {
        waitJob?.cancel()
        waitJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(millis)
            leavePreServer()
        }
    }

    private fun showSplashAd() {
        waitJob?.cancel()
        host.showInterstitial(AdPlacement.Splash)
    }

    private fun isSplashAd(placementId: String) =
        waitingForAd && placementId == viewModel.getAdPlacement(AdPlacement.Splash)?.id

    override fun onInterstitialAvailable(placementId: String) {
        if (isSplashAd(placementId)) showSplashAd()
    }

    override fun onInterstitialHide(placementId: String) {
        if (isSplashAd(placementId)) leavePreServer()
    }

    override fun onInterstitialShowFailed(placementId: String) {
        if (isSplashAd(placementId)) leavePreServer()
    }

    override fun onInterstitialUnavailable(placementId: String) {
        if (isSplashAd(placementId)) leavePreServer()
    }

    /**
     * Stops the pre-server connection (resetVpnState also clears killOnClose) and opens MainFragment.
     */
    private fun leavePreServer() {
        if (left) return
        waitingForAd = false
        waitJob?.cancel()
        host.resetVpnState()
        viewModel.preServerState.value = PreServerState.IDLE
        openMain()
    }

    private fun openMain() {
        left = true
        host.replaceFragment(MainFragment(), true)
    }
}
