/*
 * A picked key different from fragment.lang sets langChanged, saves it in the view model and
 * restarts the VPN; otherwise nothing happens.
 */
package mirotia.almasvpn.vpn.mainApp

import app.feedback.StatusDialog

class LanguageChangeListener(private val fragment: MainFragment) : StatusDialog.OnLanguageSelected {

    override fun onSelected(key: String, value: String) {
        if (key != fragment.lang) {
            fragment.langChanged = true
            fragment.viewModel.setLang(key)
            fragment.restartVpn()
        }
    }

}
