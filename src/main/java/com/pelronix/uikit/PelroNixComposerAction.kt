package com.pelronix.uikit

/**
 * Equality includes onSelected, so separately created lambdas make actions unequal.
 */
data class PelroNixComposerAction(
    val title: CharSequence,
    val iconName: String? = null,
    val onSelected: () -> Unit,
) {
    /** Set after construction; not part of equals, hashCode, toString or copy. */
    var featureId: String? = null
}
