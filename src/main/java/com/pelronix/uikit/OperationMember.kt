/*
 * Holds a user id together with a display name.
 */
package com.pelronix.uikit

internal data class OperationMember(val userId: String, val name: String)
