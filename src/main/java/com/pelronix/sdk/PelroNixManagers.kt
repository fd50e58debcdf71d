/*
 * Builds request parameters as a JSONObject, leaving out null values.
 */
package com.pelronix.sdk

import org.json.JSONObject

internal fun params(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (key, value) -> if (value != null) put(key, value) } }
