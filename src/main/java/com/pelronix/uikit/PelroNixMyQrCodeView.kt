/*
 * Builds a screen that shows the user's QR card: a rounded card with the avatar, name, account
 * line, QR bitmap and a hint, placed in a scroll area above a fixed 96dp footer with scan and save
 * buttons. All views are built once in init. The footer buttons call onScan and onSave when
 * tapped, so callers can set those after construction. The media loader made here loads the avatar
 * and is closed on detach. renderCardBitmap draws only the card, so it needs the view to have been
 * laid out first.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser

internal class PelroNixMyQrCodeView(
    context: Context,
    private val sdk: PelroNixSdk,
    private val accountScope: String,
    private val user: PelroNixUser,
    private val account: String,
    private val qrImage: Bitmap,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
) : LinearLayout(context) {
    /**
     * Read when the scan button is tapped, not when it is built, so it can be set or changed at
     * any time; a tap does nothing while it is null.
     */
    var onScan: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null

    /**
     * Kept as a field rather than a local so that renderCardBitmap can draw the same card later.
     */
    private val card = LinearLayout(context)
    /**
     * Held so that onDetachedFromWindow can close it; it is cleared after closing so a second
     * detach does not close it again.
     */
    private var media: PelroNixMediaLoader? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)

        card.orientation = VERTICAL
        card.gravity = Gravity.CENTER_HORIZONTAL
        card.setPadding(dp(24), dp(32), dp(24), dp(24))
        card.background = shape(theme.surface, 8f)

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val loader = PelroNixMediaLoader(context, sdk, accountScope)
        media = loader
        // Falls back to the user id, then to "?", when the nickname is blank.
        val displayName = user.nickname?.trim().orEmpty().ifEmpty { user.userId.ifEmpty { "?" } }
        val avatar = PelroNixAvatarView(context, theme)
        avatar.bind(loader, user.avatar, displayName)
        avatar.contentDescription = theme.string("头像")
        header.addView(avatar, LinearLayout.LayoutParams(dp(52), dp(52)))
        header.addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(
                    TextView(context).apply {
                        text = displayName
                        label(17f, theme.text)
                        setTypeface(typeface, Typeface.BOLD)
                    },
                )
                addView(
                    TextView(context).apply {
                        text = theme.string("账号：$account")
                        label(13f, theme.secondary)
                        setPadding(0, dp(4), 0, 0)
                        maxLines = 1
                    },
                )
            },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        card.addView(header, LinearLayout.LayoutParams(-1, -2))
        card.addView(
            ImageView(context).apply {
                setImageBitmap(qrImage)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.WHITE)
                setPadding(dp(12), dp(12), dp(12), dp(12))
                contentDescription = theme.string("我的好友二维码")
            },
            LinearLayout.LayoutParams(dp(226), dp(226)).apply { topMargin = dp(24) },
        )
        card.addView(
            TextView(context).apply {
                text = theme.string("扫一扫，加我为好友")
                label(13f, theme.secondary)
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) },
        )

        addView(
            ScrollView(context).apply {
                // This stretches the inner column to at least the viewport height, even when the
                // card is shorter.
                isFillViewport = true
                addView(
                    LinearLayout(context).apply {
                        orientation = VERTICAL
                        setPadding(dp(24), dp(16), dp(24), dp(16))
                        addView(card, LinearLayout.LayoutParams(-1, -2))
                    },
                )
            },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        addView(
            footer(),
            LinearLayout.LayoutParams(-1, dp(96)),
        )
    }

    /**
     * Uses the card's current laid-out size; before layout the width and height are 0, coerced to
     * 1, so the result is a blank 1x1 bitmap. Only the card and its own background are drawn, not
     * this view's background.
     */
    fun renderCardBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(
            card.width.coerceAtLeast(1),
            card.height.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        card.draw(Canvas(bitmap))
        return bitmap
    }

    private fun footer(): LinearLayout =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            setBackgroundColor(theme.surface)
            setPadding(0, dp(16), 0, 0)
            addView(
                bottomAction(
                    kind = "scan",
                    title = "扫一扫",
                    action = { onScan?.invoke() },
                ),
                LinearLayout.LayoutParams(0, dp(96), 1f),
            )
            addView(
                bottomAction(
                    kind = "download",
                    title = "保存",
                    action = { onSave?.invoke() },
                ),
                LinearLayout.LayoutParams(0, dp(96), 1f),
            )
        }

    private fun bottomAction(
        kind: String,
        title: String,
        action: () -> Unit,
    ): Button = Button(context).apply {
        text = title
        isAllCaps = false
        label(12f, theme.text)
        // With the icon set as the top compound drawable, this gravity places the icon above the
        // title, both centred horizontally.
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        compoundDrawablePadding = dp(4)
        val icon = PelroNixChromeIcon(kind, theme.text, dp(26).toFloat())
        // setCompoundDrawables uses the drawable's current bounds, so without this call the icon
        // would draw at zero size.
        icon.setBounds(0, 0, dp(26), dp(26))
        setCompoundDrawables(null, icon, null, null)
        setPadding(0, 0, 0, 0)
        // The transparent content layer leaves no resting background, and a primaryLight ripple
        // shows on press.
        background = RippleDrawable(
            ColorStateList.valueOf(theme.primaryLight),
            ColorDrawable(Color.TRANSPARENT),
            null,
        )
        contentDescription = title
        setOnClickListener { action() }
    }

    override fun onDetachedFromWindow() {
        // The loader is closed before super so avatar loading stops as soon as the view leaves the
        // window.
        media?.close()
        media = null
        super.onDetachedFromWindow()
    }
}
