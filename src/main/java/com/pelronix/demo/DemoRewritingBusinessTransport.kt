/*
 * Opens business connections against a fixed base URL, keeping each request's path and query but
 * replacing its protocol, host and port with the base's.
 */
package com.pelronix.demo

import java.net.HttpURLConnection
import java.net.URL

internal class DemoRewritingBusinessTransport(private val base: URL) : DemoBusinessTransport {
    override fun open(url: URL): HttpURLConnection {
        val target = URL(base.protocol, base.host, base.port, url.file)
        return target.openConnection() as HttpURLConnection
    }
}
