/*
 * Opens the MMKV store with ID SERVER_RAW in multi-process mode, so the app's processes share it.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import com.tencent.mmkv.MMKV

/**
 * Lazy factory for [MainViewModel.serverRawStorage].
 */
internal object ServerRawStorageInit : () -> MMKV {
    override fun invoke(): MMKV = MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)
}
