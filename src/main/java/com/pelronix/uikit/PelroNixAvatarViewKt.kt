/*
 * Returns the first user-perceived character of a name, or an empty string for an empty name.
 */
@file:JvmName("PelroNixAvatarViewKt")

package com.pelronix.uikit

import android.icu.text.BreakIterator

fun pelroNixAvatarInitial(value: String): String {
    if (value.isEmpty()) return ""
    return BreakIterator.getCharacterInstance().run {
        setText(value)
        val first = next()
        if (first == BreakIterator.DONE) value else value.substring(0, first)
    }
}
