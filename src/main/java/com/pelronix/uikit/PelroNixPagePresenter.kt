/*
 * Host hook for showing pages; returning null hands the request to the dialog fallback.
 */
package com.pelronix.uikit

public fun interface PelroNixPagePresenter {
    public fun presentPelroNixPage(request: PelroNixPageRequest): PelroNixPagePresentation?
}
