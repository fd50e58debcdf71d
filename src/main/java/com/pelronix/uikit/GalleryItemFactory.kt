/*
 * Builds a gallery preview item by wrapping a message, using the item's constructor reference.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixMessage

internal val GalleryItemFactory: (PelroNixMessage) -> PelroNixMediaPreviewItem = ::PelroNixMediaPreviewItem
