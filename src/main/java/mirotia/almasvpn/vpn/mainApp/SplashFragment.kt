package mirotia.almasvpn.vpn.mainApp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ads.AdFragment
import app.ui.bindings.ShimmerLoadingBinding

/**
 * The loading screen shown first by BaseActivity.
 */
class SplashFragment : AdFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ShimmerLoadingBinding.inflate(inflater, container, false).root
    }
}
