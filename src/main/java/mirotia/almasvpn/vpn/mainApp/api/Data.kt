/*
 * Plain data classes whose fields are all nullable, so Gson can fill whatever keys the JSON holds
 * and leave absent ones null. Ad carries three version lists, each paired with its own
 * VersionConfig. ServerConfig and Category mirror the raw server list, while the Parsed classes
 * keep the same shape with each category's configs turned into StrConfig entries.
 */
package mirotia.almasvpn.vpn.mainApp.api

/**
 * Gson models of the remote config ("config_2") and the server list files.
 */
object Data {
    /**
     * Three parallel version lists, each matched with the VersionConfig of the same prefix;
     * initWait and loadWait are plain integers with no unit fixed here.
     */
    data class Ad(
        val blackVersions: List<Int>? = null,
        val playVersions: List<Int>? = null,
        val commonVersions: List<Int>? = null,
        val blackConfig: VersionConfig? = null,
        val playConfig: VersionConfig? = null,
        val commonConfig: VersionConfig? = null,
        val initWait: Int? = null,
        val loadWait: Int? = null,
        val privacyLink: String? = null,
        val termsLink: String? = null
    )

    /**
     * The settings for one group of versions: an on/off switch, the ad service, the pre field, the
     * server file name, a retry count and the update rule.
     */
    data class VersionConfig(
        val switch: Boolean? = null,
        val adService: AdService? = null,
        val pre: String? = null,
        val serverFile: String? = null,
        val preRetry: Int? = null,
        val update: Update? = null
    )

    data class AdService(val digitalTurbine: DigitalTurbine? = null)

    data class DigitalTurbine(
        val id: String? = null,
        val inter: List<AdPlacement>? = null,
        val rewarded: List<AdPlacement>? = null
    )

    /**
     * Shares its name with ads.AdPlacement but is a different type: an id and a switch read from
     * JSON.
     */
    data class AdPlacement(val id: String? = null, val switch: Boolean? = null)

    data class Update(val switch: Boolean? = null, val lastVersion: Int? = null)

    /**
     * Every field has a default, so a server list with missing keys still parses.
     */
    data class ServerConfig(
        val default: String? = null,
        val p1: String? = null,
        val o: String? = null,
        val s: String? = null,
        val type: String? = null,
        val retry: Int? = null,
        val defaults: Map<String, String?>? = null,
        val categories: List<Category>? = null,
        val switch: Boolean? = null
    )

    data class Category(
        val visible: Boolean? = null,
        val name: String? = null,
        val img: String? = null,
        val configs: List<String>? = null
    )

    /**
     * The same fields as ServerConfig, but without defaults, so every value must be passed; its
     * categories hold ParsedCategory.
     */
    data class ParsedServerConfig(
        val default: String?,
        val p1: String?,
        val o: String?,
        val s: String?,
        val type: String?,
        val retry: Int?,
        val defaults: Map<String, String?>?,
        val categories: List<ParsedCategory>?,
        val switch: Boolean?
    )

    data class ParsedCategory(
        val visible: Boolean?,
        val name: String?,
        val img: String?,
        val configs: List<StrConfig>?
    )

    /** One server: the raw entry, its decrypted share link, and the category it came from. */
    data class StrConfig(
        val raw: String?,
        val decrypted: String?,
        val ping: Long?,
        val country: String?,
        val img: String?,
        val name: String?,
        val uri: String?
    )
}
