package mirotia.almasvpn.vpn.mainApp

import language.LanguagePicker

class LanguageChangeListener(private val fragment: MainFragment) : LanguagePicker.Callback {

    override fun onSelected(k: String, v: String) {
        // Picking the current language is a no-op and avoids a VPN restart.
        if (k != fragment.lang) {
            fragment.langChanged = true
            fragment.viewModel.setLang(k)
            fragment.restartVpn()
        }
    }

}
