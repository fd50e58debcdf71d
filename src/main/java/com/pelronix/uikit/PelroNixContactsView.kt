package com.pelronix.uikit

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.widget.Button

import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser

/** Whether the event is a control signal about contacts or friends. */
internal fun pelroNixIsContactControlSignal(event: PelroNixEvent): Boolean {
    // The check is a plain substring search of the raw JSON, so a marker appearing anywhere in the
    // payload counts.
    if (event.name != "controlSignal") return false
    val sessionMarkers = listOf("evt.contact.", "ntf.contact.", "evt.friend.", "ntf.friend.")
    return sessionMarkers.any { event.json.contains(it) }
}

internal fun directoryString(record: PelroNixRecord, vararg fields: String): String? {
    // The first non-blank field wins, in the order given. Returns null when every field is missing
    // or blank.
    for (key in fields) { record.string(key)?.takeIf { it.isNotBlank() }?.let { return it } }
    return null
}

/**
 * The value is trimmed, and the literal "null" in any letter case counts as absent. Absent becomes
 * an empty string.
 */
internal fun directoryAccount(record: PelroNixRecord): String =
    directoryString(record, "username", "account", "userName")?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) }.orEmpty()

internal fun directoryUserId(record: PelroNixRecord): String =
    if (record is PelroNixUser) record.userId else directoryString(record, "id", "userId", "userUid", "friendUserUid").orEmpty()

/**
 * A remark takes precedence over every nickname. With no name at all this falls back to the id,
 * which may itself be empty.
 */
internal fun directoryName(record: PelroNixRecord): String =
    directoryString(record, "remark", "nicknameInGroup", "nickname", "nickName", "name", "displayName", "username")
        ?: directoryUserId(record)

internal fun Button.directoryButton(title: String, theme: PelroNixTheme, action: () -> Unit) {
    val button = this
    button.text = title
    button.contentDescription = title
    button.isAllCaps = false
    label(button, 15f, theme.primary)
    button.background = shape(button, 0)
    // Zero minimum width keeps short titles compact, and the 48dp height keeps the tap target
    // usable.
    button.minWidth = 0
    button.minimumWidth = 0
    button.minHeight = button.dp(48)
    button.setOnClickListener { action() }
}

internal fun contactDivider(color: Int): Drawable = object : Drawable() {
    private val paint = Paint().apply { this.color = color }
    override fun draw(canvas: Canvas) {
        // The line is half a dp at the bottom edge, using system density. At density 3.0 it is
        // 1.5px thick.
        val thickness = 0.5f * Resources.getSystem().displayMetrics.density
        canvas.drawRect(0f, bounds.bottom - thickness, bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
