/*
 * Opens the MMKV store with ID SETTING in multi-process mode, shared across the app's processes.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import com.tencent.mmkv.MMKV

/**
 * Lazy factory for [MainViewModel.settingsStorage].
 */
internal object SettingsStorageInit : () -> MMKV {
    override fun invoke(): MMKV = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
}
