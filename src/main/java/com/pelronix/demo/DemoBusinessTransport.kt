/*
 * Single-method hook that opens an HttpURLConnection for a URL and may throw IOException.
 */
package com.pelronix.demo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal fun interface DemoBusinessTransport {
    @Throws(IOException::class)
    fun open(url: URL): HttpURLConnection
}
