/*
 * Opens the MMKV store with ID MAIN in multi-process mode, shared across the app's processes.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import com.tencent.mmkv.MMKV

/**
 * Lazy factory for [MainViewModel.mainStorage].
 */
internal object MainStorageInit : () -> MMKV {
    override fun invoke(): MMKV = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
}
