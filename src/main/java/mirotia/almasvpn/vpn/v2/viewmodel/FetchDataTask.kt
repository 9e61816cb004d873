package mirotia.almasvpn.vpn.v2.viewmodel

import logging.Logger

import okhttp3.Request

/**
 * Fetches raw data from [url] with the OkHttp client of [viewModel]; on failure
 * returns an "Error: ..." text instead.
 */
internal class FetchDataTask(
    private val url: String,
    private val viewModel: MainViewModel
) {

    suspend fun invoke(): String {
        val request = Request.Builder()
            .url(url)
            .build()
        Logger.log("URL $url")

        // execute() blocks the calling thread even inside suspend, so call this off the main
        // thread; network exceptions propagate instead of becoming "Error:" text.
        val response = viewModel.httpClient.newCall(request).execute()
        return if (response.isSuccessful) {
            // Callers tell failure from data only by the "Error:" prefix, including for an empty
            // body.
            response.body?.string() ?: "Error: Empty Response"
        } else {
            response.close()
            "Error: ${response.message}"
        }
    }
}
