/*
 * Picker kinds that choose maps to photo picker, gallery or document intents.
 */
package com.pelronix.realmedia

internal enum class ChatMediaPickerSurface { PHOTO_PICKER, GALLERY, DOCUMENTS }
