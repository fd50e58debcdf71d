/*
 * Loads a list of users asynchronously and reports it through a PelroNixCallback; lambdas can
 * implement it.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixUser

fun interface PelroNixDirectoryProvider {
    fun load(completion: PelroNixCallback<List<PelroNixUser>>)
}
