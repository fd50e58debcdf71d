/*
 * Shows a list of signed-in devices as a vertical LinearLayout that is rebuilt from scratch
 * whenever its state changes. setDevices, setLoading and setError each update the three private
 * state fields and then call render. render clears every child and builds one of three screens: a
 * loading label, an error with a retry button, or the device list with revoke actions. User
 * actions leave the view only through the onRevoke, onRevokeOthers and onRetry callbacks. These
 * are read when a click happens, so they can be assigned after construction.
 */
package com.pelronix.uikit

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal class PelroNixLoginDevicesSettingsView @JvmOverloads constructor(
    context: Context,
    devices: List<PelroNixLoginDevice> = emptyList(),
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * toList gives the view its own list, so later changes to the caller's list do not change what
     * is shown until setDevices is called again.
     */
    private var currentDevices = devices.toList()
    private var isLoading = false
    private var loadError: String? = null

    var onRevoke: ((PelroNixLoginDevice) -> Unit)? = null
    var onRevokeOthers: (() -> Unit)? = null
    var onRetry: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        // Runs after currentDevices and the state flags are initialised, so devices passed to the
        // constructor appear at once.
        render()
    }

    fun setDevices(value: List<PelroNixLoginDevice>) {
        currentDevices = value.toList()
        // A new list also clears loading and any error, because render checks those first and
        // would otherwise hide the rows.
        isLoading = false
        loadError = null
        render()
    }

    fun setLoading(value: Boolean) {
        isLoading = value
        render()
    }

    fun setError(value: String?) {
        loadError = value
        // Loading is cleared because render checks the loading branch before the error branch, so
        // the error would never show while loading stayed true.
        isLoading = false
        render()
    }

    fun render() {
        removeAllViews()
        if (isLoading) {
            addView(TextView(context).apply {
                text = "加载中…"
                formsLabel(14f, theme.secondary)
                gravity = Gravity.CENTER
                setPadding(0, formsDp(48), 0, formsDp(48))
            }, LinearLayout.LayoutParams(MATCH, WRAP))
            return
        }
        // The error screen appears only when there are no devices to show. If an error is set
        // while devices exist, the error is ignored and the list is drawn.
        if (loadError != null && currentDevices.isEmpty()) {
            addView(TextView(context).apply {
                text = loadError
                formsLabel(14f, theme.danger)
                gravity = Gravity.CENTER
                setPadding(formsDp(24), formsDp(32), formsDp(24), formsDp(16))
            }, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(Button(context).apply {
                text = "重试"
                isAllCaps = false
                setOnClickListener { onRetry?.invoke() }
            }, LinearLayout.LayoutParams(
                MATCH,
                formsDp(theme.buttonHeight),
            ).apply { setMargins(formsDp(32), 0, formsDp(32), 0) })
            return
        }
        addView(TextView(context).apply {
            text = "以下设备当前可访问你的密信账号。如发现陌生设备，请立即下线并重新登录。"
            formsLabel(13f, theme.secondary)
            setPadding(formsDp(16), formsDp(12), formsDp(16), formsDp(12))
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        // The container is built even when there are no devices, but it is only attached if
        // currentDevices is not empty.
        val list = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(theme.surface)
            // The subtitle joins location, createdAt and the current-device marker, skipping empty
            // parts. For example, location "Paris", an empty createdAt and a current device give
            // "Paris · " followed by the marker.
            currentDevices.forEachIndexed { index, device ->
                val row = makeSettingsRow(
                    context,
                    theme,
                    device.displayName,
                    "phone",
                    listOf(
                        device.location,
                        device.createdAt,
                        if (device.isCurrent) "当前设备" else "",
                    ).filter(String::isNotEmpty).joinToString(" · "),
                    null,
                    index != currentDevices.lastIndex,
                    false,
                    false,
                    if (device.isCurrent) null else { { onRevoke?.invoke(device) } },
                )
                // The accessibility text tells the current device apart from the others, since
                // only the other devices' rows carry a revoke action.
                row.contentDescription = "${device.displayName}${if (device.isCurrent) "，当前设备" else "，下线"}"
                addView(row, LinearLayout.LayoutParams(MATCH, WRAP))
            }
        }
        if (currentDevices.isNotEmpty()) {
            addView(list, LinearLayout.LayoutParams(MATCH, WRAP))
        }
        // Counts every non-current device, so the bulk button appears only when at least one
        // exists. Its label shows that count, for example 3 for three other devices.
        val oldCount = currentDevices.count { !it.isCurrent }
        if (oldCount > 0) {
            addView(Button(context).apply {
                text = "下线其他设备（$oldCount）"
                isAllCaps = false
                textSize = 16f
                setTextColor(theme.danger)
                background = formsShape(0, 8f, theme.danger)
                setOnClickListener { onRevokeOthers?.invoke() }
            }, LinearLayout.LayoutParams(MATCH, formsDp(theme.buttonHeight)).apply {
                setMargins(formsDp(16), formsDp(20), formsDp(16), 0)
            })
        }
        // The footer note is added on every render that reaches the device list, including when
        // the list is empty.
        addView(TextView(context).apply {
            text = "安全操作需要近期登录验证；超时后会要求重新登录。"
            formsLabel(12f, theme.tertiary)
            setPadding(formsDp(16), formsDp(14), formsDp(16), formsDp(24))
        }, LinearLayout.LayoutParams(MATCH, WRAP))
    }

    private companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    }
}
