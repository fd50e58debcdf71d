/*
 * Stand-in for the servers the app reaches over HTTP (the IM API's file and extension endpoints, the
 * business sign-in server, the map's tile and place search): one JDK HTTP server on 127.0.0.1 with a
 * port of the system's choosing, started once per process. Each stand-in registers its routes by
 * path prefix; the app is pointed at baseUrl by its settings, never by a fixed address.
 */
package com.pelronix.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object StubHttpServer {
    /** A request as a route sees it: the path below the route's prefix, the query, the body. */
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray)
    class Response(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

    private val routes = ConcurrentHashMap<String, (Request) -> Response>()
    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "pelronix-stub-http").apply { isDaemon = true } }
            createContext("/") { exchange -> serve(exchange) }
            start()
        }
    }

    /** http://127.0.0.1:<port>/ with the trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Registers a handler for every path that starts with prefix ("/files/"); the longest prefix wins. */
    fun route(prefix: String, handler: (Request) -> Response) {
        routes[prefix] = handler
        server
    }

    private fun serve(exchange: HttpExchange) {
        exchange.use {
            val path = exchange.requestURI.path
            val prefix = routes.keys.filter { path.startsWith(it) }.maxByOrNull { it.length }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                val (key, value) = it.split('=', limit = 2)
                java.net.URLDecoder.decode(key, "UTF-8") to java.net.URLDecoder.decode(value, "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { (key, values) -> key.lowercase() to values.joinToString(",") }
            val response = if (prefix == null) Response(404, """{"code":404,"msg":"not found"}""".toByteArray()) else try {
                routes.getValue(prefix)(Request(exchange.requestMethod, path.removePrefix(prefix), query, headers, exchange.requestBody.readBytes()))
            } catch (failure: Exception) {
                Response(500, org.json.JSONObject().put("code", 500).put("msg", failure.toString()).toString().toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", response.contentType)
            exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            if (response.body.isNotEmpty()) exchange.responseBody.write(response.body)
        }
    }
}
