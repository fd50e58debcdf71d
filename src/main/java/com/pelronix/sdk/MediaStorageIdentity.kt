/*
 * Derives a stable hex SHA-256 key from the trimmed base URL and storage namespace.
 */
package com.pelronix.sdk

import org.json.JSONArray
import java.security.MessageDigest

internal fun mediaStorageIdentity(apiBaseUrl: String, storageNamespace: String): String {
  // JSON array encoding keeps the two parts distinct.
  val canonical = JSONArray(listOf(apiBaseUrl.trim().trimEnd('/'), storageNamespace)).toString()
  return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
