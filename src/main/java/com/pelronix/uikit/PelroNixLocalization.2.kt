package com.pelronix.uikit

import android.content.Context

object PelroNixLocalization {
    /**
     * Volatile so a language set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var selectedLanguage: String = "zh"

    // Maps a language tag to one of the supported locales, falling back to "zh".
    @JvmStatic
    fun setLanguage(value: String?) {
        // Trimmed before matching; null, blank or any unlisted tag falls back to "zh".
        selectedLanguage = when (value?.trim()) {
            "en" -> "en"
            "zh-Hant", "zh-HK", "zh_TW" -> "zh_TW"
            else -> "zh"
        }
    }

    @JvmStatic
    fun text(context: Context, value: CharSequence?): String {
        val text = value?.toString() ?: return ""
        // Tries the mapped resource first, then the dynamic lookup, and returns the input
        // unchanged if both miss.
        return resourceIds[text]?.let(context::getString)
            ?: dynamic(context, text)
            ?: text
    }

    @JvmStatic
    fun locationCoordinates(context: Context, latitude: Double, longitude: Double): String {
        return context.getString(R.string.pelronix_location_coordinates, latitude, longitude)
    }

    @JvmStatic
    fun locationMapDescription(
        context: Context,
        name: String,
        latitude: Double,
        longitude: Double,
    ): String {
        return context.getString(R.string.pelronix_location_map_coordinates, name, latitude, longitude)
    }

    @JvmStatic
    fun text(value: CharSequence?): String = value?.toString().orEmpty()

    // Only the known participant names are localized; anything else is returned unchanged.
    private fun dynamicName(context: Context, value: String): String {
        return when (value) {
            "\u4f60", "\u6211", "\u5bf9\u65b9", "\u7fa4\u6210\u5458", "\u8be5\u6210\u5458" -> text(context, value)
            else -> value
        }
    }
}
