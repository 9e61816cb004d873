/*
 * Each config of a visible category is encoded with ConfigCodec and passed to viewModel.lib.c with
 * the current time, the constant 1 and the app's base context. The returned bytes become the
 * config's string form. The top-level settings of the ServerConfig are copied across unchanged.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import android.app.Application
import android.net.Uri

import config.ConfigCodec

import mirotia.almasvpn.vpn.mainApp.api.Data

/**
 * Decodes the configs of every visible category through the view model's lib and
 * builds the parsed server config from them.
 */
internal class ParseServersTask(
    private val servers: Data.ServerConfig,
    private val viewModel: MainViewModel
) {

    suspend fun invoke(): Data.ParsedServerConfig {
        val strServerList = arrayListOf<Data.ParsedCategory>()
        // categories must be non-null, or the !! throws a NullPointerException before any parsing
        // happens.
        for (category in servers.categories!!) {
            // A null visible counts as hidden, so only categories with visible == true are parsed.
            if (category.visible != true) continue
            val configs = arrayListOf<Data.StrConfig>()
            for (config in category.configs!!) {
                // decodeToString reads the bytes returned by lib.c as UTF-8 text.
                val strConfig = viewModel.lib.c(
                    ConfigCodec.instance().encode(config), System.currentTimeMillis(), 1,
                    viewModel.getApplication<Application>().baseContext
                ).decodeToString()

                configs.add(
                    Data.StrConfig(
                        config,
                        strConfig,
                        null,
                        null,
                        category.img,
                        category.name,
                        Uri.decode(strConfig.substringBefore("#"))
                    )
                )
            }
            strServerList.add(Data.ParsedCategory(category.visible, category.name, category.img, configs))
        }
        return Data.ParsedServerConfig(
            servers.default,
            servers.p1,
            servers.o,
            servers.s,
            servers.type,
            servers.retry,
            servers.defaults,
            strServerList,
            servers.switch
        )
    }
}
