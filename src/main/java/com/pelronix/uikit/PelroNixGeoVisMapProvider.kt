package com.pelronix.uikit

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The default map provider of [PelroNixTheme]: GeoVis tiles and place search, both keyed by the
 * token. The code names no service address: it is the setting "pelronix.geovis.url" (a system
 * property the host sets, ending in "/"), under which tiles are `tile/z/x/y` and the search is
 * `search`, answering `{"places": [location, ...]}`. With no address no tile loads and a search
 * finds nothing.
 */
object PelroNixGeoVisMapProvider : PelroNixMapProvider {
    private val searches = Executors.newSingleThreadExecutor { Thread(it, "pelronix-geovis").apply { isDaemon = true } }

    private fun endpoint(path: String, vararg query: Pair<String, Any>): String =
        System.getProperty("pelronix.geovis.url").orEmpty() + path + "?" +
            query.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value.toString(), "UTF-8")}" }

    /** Completes on a worker thread; any failure gives an empty list. */
    override fun search(
        context: Context,
        token: String,
        latitude: Double,
        longitude: Double,
        keyword: String,
        completion: (List<PelroNixLocation>) -> Unit,
    ) {
        searches.execute {
            val places = runCatching {
                val url = endpoint("search", "token" to token, "latitude" to latitude, "longitude" to longitude, "keyword" to keyword)
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 12_000
                    if (connection.responseCode !in 200..299) return@runCatching emptyList()
                    val body = JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                    val rows = body.optJSONArray("places")
                    (0 until (rows?.length() ?: 0)).mapNotNull { PelroNixLocation.fromJson(rows?.optJSONObject(it)?.toString()) }
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(emptyList())
            completion(places)
        }
    }

    override fun tileUrl(token: String, zoom: Int, x: Int, y: Int): String = endpoint("tile/$zoom/$x/$y", "token" to token)
}
