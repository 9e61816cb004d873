/*
 * Opens the config's privacy link with a view intent through the fragment; a null config or link
 * makes the !! throw.
 */
package mirotia.almasvpn.vpn.mainApp

import android.content.Intent
import android.net.Uri

class OpenPrivacyLinkAction(private val fragment: MainFragment) : () -> Unit {

    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fragment.viewModel.config.value?.privacyLink!!))
        fragment.startIntent(intent)
    }

}
