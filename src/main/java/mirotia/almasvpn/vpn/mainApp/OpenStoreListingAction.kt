/*
 * Opens the app's store listing page with a view intent through the fragment; any exception from
 * parsing or starting is caught and ignored.
 */
package mirotia.almasvpn.vpn.mainApp

import android.content.Intent
import android.net.Uri

class OpenStoreListingAction(private val fragment: MainFragment) : () -> Unit {

    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=mirotia.almasvpn.vpn"))
            fragment.startIntent(intent)
        } catch (err: Exception) {
        }
    }

}
