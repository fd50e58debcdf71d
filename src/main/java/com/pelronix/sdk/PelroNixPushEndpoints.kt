/*
 * Registers and unregisters a device's push endpoint by passing named parameters and the caller's
 * callback to the inherited write under a fixed operation name.
 */
package com.pelronix.sdk

class PelroNixPushEndpoints internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    /**
     * Vendor and token are required here, while an omitted route type is passed to params as null.
     */
    @JvmOverloads
    fun register(
        pushVendor: String,
        deviceToken: String,
        pushRouteType: String? = null,
        callback: PelroNixCallback<String>,
    ) = write(
        "pushEndpoints.register",
        params(
            "pushVendor" to pushVendor,
            "deviceToken" to deviceToken,
            "pushRouteType" to pushRouteType,
        ),
        callback,
    )

    /**
     * All three fields are optional for unregistering, and any omitted one reaches params as null.
     */
    @JvmOverloads
    fun unregister(
        pushVendor: String? = null,
        deviceToken: String? = null,
        pushRouteType: String? = null,
        callback: PelroNixCallback<String>,
    ) = write(
        "pushEndpoints.unregister",
        params(
            "pushVendor" to pushVendor,
            "deviceToken" to deviceToken,
            "pushRouteType" to pushRouteType,
        ),
        callback,
    )
}
