/*
 * Holds the stored business accounts together with the active user's id.
 */
package com.pelronix.demo

internal data class DemoStoredAccountSet(
    val activeUserId: String,
    val accounts: List<DemoStoredBusinessAccount>
)
