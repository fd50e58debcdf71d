/*
 * Map backend contract: keyword search near coordinates, and tile URLs built from token, zoom, x
 * and y.
 */
package com.pelronix.uikit

import android.content.Context

interface PelroNixMapProvider {
    fun search(
        context: Context,
        token: String,
        latitude: Double,
        longitude: Double,
        keyword: String,
        completion: (List<PelroNixLocation>) -> Unit,
    )

    fun tileUrl(token: String, zoom: Int, x: Int, y: Int): String
}
