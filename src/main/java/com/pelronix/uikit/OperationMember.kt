package com.pelronix.uikit

/**
 * Data class, so two members are equal when both userId and name match.
 */
private data class OperationMember(val userId: String, val name: String)
