/*
 * Names the two call media kinds, which are exchanged by enum name.
 */
package com.pelronix.call

enum class PelroNixCallMediaType { audio, video }
