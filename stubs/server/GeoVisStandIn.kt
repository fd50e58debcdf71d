/*
 * Stand-in for the GeoVis map service that the UI kit's PelroNixGeoVisMapProvider reaches (map tiles
 * and place search), served by StubHttpServer under /geovis/. Every tile is one plain 256-px PNG; a
 * search takes, from a small list of places, those whose name or address holds the keyword (for a
 * blank keyword, those within 50 km), nearest to the given point first. A request without a token
 * gets 401. start() points the app's setting "pelronix.geovis.url" at it.
 */
package com.pelronix.stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

object GeoVisStandIn {
    private class Place(val name: String, val address: String, val latitude: Double, val longitude: Double)

    private val places = listOf(
        Place("天安门广场", "北京市东城区东长安街", 39.903182, 116.397755),
        Place("故宫博物院", "北京市东城区景山前街4号", 39.916345, 116.397155),
        Place("中国国家博物馆", "北京市东城区东长安街16号", 39.905050, 116.401390),
        Place("景山公园", "北京市西城区景山西街44号", 39.925245, 116.396715),
        Place("北海公园", "北京市西城区文津街1号", 39.925318, 116.389551),
        Place("王府井大街", "北京市东城区王府井大街", 39.914150, 116.411400),
        Place("前门大街", "北京市东城区前门大街", 39.896720, 116.398120),
        Place("南锣鼓巷", "北京市东城区南锣鼓巷", 39.937130, 116.403150),
        Place("外滩", "上海市黄浦区中山东一路", 31.240000, 121.490000),
    )

    private val tile: ByteArray by lazy {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0xCFE3C6); fillRect(0, 0, 256, 256); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Registers the routes, sets "pelronix.geovis.url" and returns that address. */
    fun start(): String {
        StubHttpServer.route("/geovis/") { request ->
            if (request.query["token"].isNullOrBlank()) return@route StubHttpServer.Response(401, """{"code":401,"msg":"token required"}""".toByteArray())
            when {
                request.path.startsWith("tile/") -> StubHttpServer.Response(200, tile, "image/png")
                request.path == "search" -> StubHttpServer.Response(200, search(request.query).toString().toByteArray())
                else -> StubHttpServer.Response(404, """{"code":404,"msg":"not found"}""".toByteArray())
            }
        }
        return (StubHttpServer.baseUrl + "geovis/").also { System.setProperty("pelronix.geovis.url", it) }
    }

    private fun search(query: Map<String, String>): JSONObject {
        val latitude = query["latitude"]?.toDoubleOrNull() ?: 0.0
        val longitude = query["longitude"]?.toDoubleOrNull() ?: 0.0
        val keyword = query["keyword"].orEmpty().trim()
        // Kilometres on a flat projection around the point: close enough for sorting nearby places.
        fun distance(place: Place) = 111.2 * hypot(place.latitude - latitude, (place.longitude - longitude) * cos(Math.toRadians(latitude)))
        val found = places
            .filter { if (keyword.isEmpty()) distance(it) <= 50 else it.name.contains(keyword, true) || it.address.contains(keyword, true) }
            .sortedBy(::distance)
        return JSONObject().put("places", JSONArray(found.map {
            JSONObject().put("name", it.name).put("address", it.address).put("latitude", it.latitude).put("longitude", it.longitude)
        }))
    }
}
