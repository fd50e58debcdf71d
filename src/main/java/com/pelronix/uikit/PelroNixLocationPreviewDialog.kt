/*
 * Builds a full-screen dialog that previews one location: a header with a back button and the
 * place name, a map view set up with the token and location, and a bottom bar with the name, an
 * optional address and a navigation button. Tapping navigation starts a map-app chooser intent. If
 * that launch throws, the onNavigationError callback runs instead. The window's background and
 * size are applied only when the dialog is shown.
 */
package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class PelroNixLocationPreviewDialog(
    context: Context,
    token: String,
    location: PelroNixLocation,
    theme: PelroNixTheme,
    private val onNavigationError: () -> Unit,
) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.background)
        }

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(theme.surface)
        }
        val back = Button(context).apply {
            defaultIcon("back", "返回", theme)
            setOnClickListener { dismiss() }
        }
        header.addView(back, LinearLayout.LayoutParams(dp(48), dp(50)))
        header.addView(TextView(context).apply {
            text = location.name
            label(17f, theme.text)
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, dp(50), 1f))
        // An empty 48dp view matches the back button's width, so the weighted title stays centred
        // across the whole header.
        header.addView(View(context), LinearLayout.LayoutParams(dp(48), dp(50)))
        root.addView(header)

        val map = PelroNixGeoVisMapView(context, theme).apply {
            configure(token, location, true)
        }
        // A width of -1 is MATCH_PARENT, and a height of 0 with weight 1 lets the map fill
        // whatever height the 50dp header and 72dp bottom bar leave.
        root.addView(map, LinearLayout.LayoutParams(-1, 0, 1f))

        val bottom = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            setBackgroundColor(theme.surface)
        }
        val info = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        info.addView(TextView(context).apply {
            text = location.name
            label(14f, theme.text)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        info.addView(TextView(context).apply {
            text = location.address.orEmpty()
            label(12f, theme.secondary)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // A null or blank address hides this line, so the name stands alone, and orEmpty above
            // keeps a null address from showing as text.
            visibility = if (location.address.isNullOrBlank()) View.GONE else View.VISIBLE
        })
        bottom.addView(info, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(16) })
        val navigation = Button(context).apply {
            text = "导航"
            textSize = 14f
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = shape(theme.primary, 6f)
            setOnClickListener {
                // Any exception from startActivity is swallowed and reported through
                // onNavigationError, and the dialog stays open.
                try {
                    context.startActivity(pelroNixMapChooserIntent(context, location))
                } catch (_: Exception) {
                    onNavigationError()
                }
            }
        }
        // The 72x44dp frame centres the 72x40dp button, leaving 2dp above and below it inside the
        // 72dp bar.
        bottom.addView(android.widget.FrameLayout(context).apply {
            addView(
                navigation,
                android.widget.FrameLayout.LayoutParams(
                    this@PelroNixLocationPreviewDialog.dp(72),
                    this@PelroNixLocationPreviewDialog.dp(40),
                    Gravity.CENTER,
                ),
            )
        }, LinearLayout.LayoutParams(dp(72), dp(44)))
        root.addView(bottom, LinearLayout.LayoutParams(-1, dp(72)))
        setContentView(root)
        // -1 is MATCH_PARENT for both width and height, so the shown dialog fills the screen.
        setOnShowListener {
            window?.setBackgroundDrawable(ColorDrawable(theme.background))
            window?.setLayout(-1, -1)
        }
    }

    /**
     * The result is truncated toward zero, so at a density of 2.75, dp(48) gives 132 pixels.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
