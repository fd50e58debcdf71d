/*
 * Resolves a fragment's PelroNixUIKitHost from its parent fragment, else its activity, else throws
 * IllegalStateException.
 */
package com.pelronix.uikit

import androidx.fragment.app.Fragment

internal fun Fragment.host(): PelroNixUIKitHost =
    parentFragment as? PelroNixUIKitHost
        ?: activity as? PelroNixUIKitHost
        ?: error("The parent Fragment or Activity must implement PelroNixUIKitHost")
