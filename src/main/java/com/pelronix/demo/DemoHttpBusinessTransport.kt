/*
 * Opens business connections through the platform URL stack and casts each result to
 * HttpURLConnection, so a non-HTTP URL fails with a cast exception.
 */
package com.pelronix.demo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal object DemoHttpBusinessTransport : DemoBusinessTransport {
  @Throws(IOException::class)
  override fun open(url: URL): HttpURLConnection = url.openConnection() as HttpURLConnection
}
