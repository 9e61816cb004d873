/*
 * Opens the MMKV store with ID CACHED in multi-process mode, so the app's processes share it.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import com.tencent.mmkv.MMKV

/**
 * Lazy factory for [MainViewModel.cacheStorage].
 */
internal object CacheStorageInit : () -> MMKV {
    override fun invoke(): MMKV = MMKV.mmkvWithID("CACHED", MMKV.MULTI_PROCESS_MODE)
}
