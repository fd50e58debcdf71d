/*
 * A gallery entry that holds one message; data-class equality follows the message's own equality.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixMessage

data class PelroNixMediaPreviewItem(val message: PelroNixMessage)
