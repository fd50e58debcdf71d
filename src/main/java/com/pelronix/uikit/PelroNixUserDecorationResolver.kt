package com.pelronix.uikit

/** Host hook: the decoration of one user in one scene, or null for the plain look. */
fun interface PelroNixUserDecorationResolver {
    fun resolve(target: PelroNixUserDecorationTarget): PelroNixUserDecoration?
}
