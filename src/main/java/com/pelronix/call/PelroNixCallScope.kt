/*
 * Names the single and group call scopes, which are exchanged by enum name.
 */
package com.pelronix.call

enum class PelroNixCallScope { single, group }
