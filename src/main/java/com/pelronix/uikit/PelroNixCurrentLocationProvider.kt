package com.pelronix.uikit

/** Supplies the current location to the given completion. */
interface PelroNixCurrentLocationProvider {
    /**
     * The completion receives the latitude, the longitude and the address text together.
     */
    fun requestLocation(completion: (latitude: Double, longitude: Double, address: String) -> Unit)
}
