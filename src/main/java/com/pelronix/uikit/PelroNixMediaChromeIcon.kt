/*
 * Icons that PelroNixMediaChromeButton draws when it is not loading.
 */
package com.pelronix.uikit

internal enum class PelroNixMediaChromeIcon {
    BACK,
    DOWNLOAD,
    PLAY,
    PAUSE,
}
