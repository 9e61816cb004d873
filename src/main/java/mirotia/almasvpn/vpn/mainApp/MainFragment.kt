package mirotia.almasvpn.vpn.mainApp

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import ads.AdFragment
import ads.AdPlacement
import app.ui.bindings.NavDrawerBinding
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel

/**
 * The main screen: connect, result, disconnect and the drawer's actions.
 */
class MainFragment : AdFragment() {

    val viewModel: MainViewModel by activityViewModels()
    var lang: String = ""
    var langChanged = false
    private var loadingDialog: Dialog? = null

    private val host get() = requireActivity() as BaseActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        lang = host.getLanguageCode()
        return NavDrawerBinding.inflate(inflater, container, false).root
    }

    fun restartVpn() {
        host.restartActivity()
    }

    fun stopVpn() {
        host.resetVpnState()
    }

    fun startIntent(intent: Intent) {
        host.setShowingDialog(true)
        startActivity(intent)
    }

    fun loadAd(placement: AdPlacement) {
        host.loadInterstitial(placement)
    }

    fun isAdLoaded(placement: AdPlacement): Boolean = host.isInterstitialAvailable(placement)

    fun showAd(placement: AdPlacement) {
        host.showInterstitial(placement)
    }

    companion object {
        fun showSpotlightFromState(fragment: MainFragment) {
        }

        fun getLoadingDialog(fragment: MainFragment): Dialog? = fragment.loadingDialog

        fun goToResultFromAd(fragment: MainFragment) {
        }
    }
}
