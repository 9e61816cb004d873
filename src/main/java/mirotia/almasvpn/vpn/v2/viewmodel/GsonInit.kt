package mirotia.almasvpn.vpn.v2.viewmodel

import com.google.gson.Gson

/**
 * Lazy factory for [MainViewModel.gson].
 */
internal object GsonInit : () -> Gson {
    /**
     * Plain Gson with default settings and no custom adapters.
     */
    override fun invoke(): Gson = Gson()
}
