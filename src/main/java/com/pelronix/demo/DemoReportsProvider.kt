/*
 * Handles the reports domain, accepting only the submit action and sending its parameters as the
 * JSON body of a POST to app/report/add. Any other action fails through the callback with
 * INVALID_ARGUMENT.
 */
package com.pelronix.demo

import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixSdk
import org.json.JSONObject

class DemoReportsProvider(private val sdk: PelroNixSdk) : DemoDomainProvider {
    override fun request(action: String, parameters: JSONObject, callback: PelroNixCallback<String>) {
        if (action != "submit") {
            callback.complete(null, PelroNixError("INVALID_ARGUMENT", "Unknown reports action"))
            return
        }
        sdk.requestExtensionJson("POST", "app/report/add", null, parameters.toString(), callback)
    }
}
