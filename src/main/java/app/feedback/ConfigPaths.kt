/*
 * Builds file locations for JSON config and server-list files, and picks a default server for the
 * current connection. When configDir is null, both path builders fall back to a decoded root, and
 * resolveDefaultServer reads per-operator rules from the parsed config.
 */
package app.feedback

import android.content.Context
import mirotia.almasvpn.vpn.mainApp.api.Data
import codec.StringDecoder

object ConfigPaths {

     fun configFilePath(fileName: String, configDir: String?): String {
        val root = configDir ?: StringDecoder.decode("9EEADi^^HHH]8AC@:5]H63D:E6^")
        // The middle folder name is decoded too, so the result is root, then the decoded segment,
        // then fileName with ".json" always appended.
        return "$root/${StringDecoder.decode("86>")}/$fileName.json"
    }

     fun serverListFilePath(fileName: String, configDir: String?): String {
        val root = configDir ?: StringDecoder.decode("9EEADi^^HHH]8AC@:5]H63D:E6^")
        return "$root/servers/$fileName.json"
    }

     /**
      * On a mobile connection, an operator name found as a key in config.defaults selects that
      * entry; any other case, such as a non-mobile connection or no matching key, returns
      * config.default, which must be non-null or the !! throws.
      */
     fun  resolveDefaultServer(config: Data.ParsedServerConfig, context: Context): String {
        if (NetworkType.getConnectionType(context) == "mobile") {
            val operatorKey = NetworkType.getOperatorName(context)
            val rules = config.defaults
            if (rules != null) {
                if  (rules.containsKey(operatorKey)) {
                    return rules[operatorKey!!] ?: config.default!!
                }
            }
        }
        return config.default!!
    }
}
