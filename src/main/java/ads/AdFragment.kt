package ads

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.feedback.StatusDialog
import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.mainApp.BaseActivity

/**
 * A screen of BaseActivity: BaseActivity forwards the ad SDK callbacks and Back to it. It keeps the
 * app open (BaseActivity.onPause) while its dialogs, an opened link or the VPN consent show.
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

    protected val host get() = requireActivity() as BaseActivity
    private var openDialogs = 0
    // Set while an opened link, mail app or the VPN consent is in front; cleared on return.
    private var intentOpen = false
    private var onVpnConsent: (Boolean) -> Unit = {}
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onVpnConsent(it.resultCode == Activity.RESULT_OK)
    }

    override fun onResume() {
        super.onResume()
        if (intentOpen) {
            intentOpen = false
            host.setShowingDialog(openDialogs > 0)
        }
    }

    protected fun dialogOpened() {
        openDialogs++
        host.setShowingDialog(true)
    }

    protected fun dialogClosed() {
        openDialogs--
        if (openDialogs == 0 && !intentOpen && activity != null) {
            host.setShowingDialog(false)
        }
    }

    fun showDialog(dialog: Dialog) {
        dialogOpened()
        dialog.setOnDismissListener { dialogClosed() }
        dialog.show()
    }

    fun startIntent(intent: Intent) {
        intentOpen = true
        host.setShowingDialog(true)
        startActivity(intent)
    }

    /**
     * Android lets an app run a VPN only once the user allows it: [then] gets true at once when
     * that is done, else the Permission dialog asks, and its button opens the system's consent.
     * A refusal there, or closing the dialog, gives false.
     */
    protected fun askVpnConsent(then: (Boolean) -> Unit) {
        val consent = VpnService.prepare(requireContext()) ?: return then(true)
        onVpnConsent = then
        val dialog = StatusDialog(requireContext(), StatusDialog.DialogType.Permission)
        dialog.addButton(getString(R.string.btn_allow)) {
            intentOpen = true
            dialog.dismiss()
            vpnConsent.launch(consent)
        }
        dialog.setOnCancelListener { then(false) }
        showDialog(dialog)
    }
}
