/*
 * Base for feature managers that forward calls to the SDK: read decodes the JSON result, passing a
 * null result as the text null and turning a decode failure into invalid_response, while write
 * passes the raw string through.
 */
package com.pelronix.sdk

import org.json.JSONObject

open class PelroNixManager internal constructor(protected val sdk: PelroNixSdk) {
    internal fun <T> read(method: String, params: JSONObject, callback: PelroNixCallback<T>, decode: (String) -> T) =
        sdk.request(method, params) { json, error ->
            if (error != null) return@request callback.complete(null, error)
            val value = try { decode(json ?: "null") } catch (e: Exception) { return@request callback.complete(null, PelroNixError("invalid_response", "服务响应格式不正确")) }
            callback.complete(value, null)
        }
    internal fun write(method: String, params: JSONObject, callback: PelroNixCallback<String>) = sdk.request(method, params, callback)
}
