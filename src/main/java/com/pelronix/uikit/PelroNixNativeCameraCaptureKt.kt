@file:JvmName("PelroNixNativeCameraCaptureKt")

package com.pelronix.uikit

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

/**
 * Rotation in degrees for a captured photo: front cameras subtract the display rotation from the
 * sensor orientation, rear cameras add it.
 */
internal fun capturedPhotoRotation(
    sensorOrientation: Int,
    displayDegrees: Int,
    frontFacing: Boolean,
): Int {
    // Front camera: sensor 270, display 90 gives (270-90+360)%360 = 180. Adding 360 keeps the
    // result non-negative.
    return if (frontFacing) {
        (sensorOrientation - displayDegrees + 360) % 360
    } else {
        (sensorOrientation + displayDegrees) % 360
    }
}

/**
 * Unwraps ContextWrapper base contexts. Returns null for application contexts or activities that
 * are not FragmentActivity.
 */
internal fun findFragmentActivity(context: Context): FragmentActivity? {
    var cursor: Context? = context
    while (cursor != null) {
        if (cursor is FragmentActivity) return cursor
        cursor = (cursor as? ContextWrapper)?.baseContext
    }
    return null
}
