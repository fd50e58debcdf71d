package com.pelronix.demo

import com.pelronix.sdk.PelroNixCallback
import org.json.JSONObject

/**
 * A demo feature served through the IM API's extension requests; the callback gets the reply body.
 */
interface DemoDomainProvider {
    fun request(action: String, parameters: JSONObject, callback: PelroNixCallback<String>)
}
