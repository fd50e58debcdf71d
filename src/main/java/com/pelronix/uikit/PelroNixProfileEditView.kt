/*
 * Shows an editable profile as an avatar header over a list of detail rows. Each editable element
 * reports clicks through a nullable callback property that is read at click time, so hosts can
 * assign callbacks after construction. setProfile swaps in new data and rebuilds every child view.
 * Each rebuild creates a new PelroNixMediaLoader for the avatar and closes the old one, and
 * detaching from the window closes the current one. navigationAction is never added to this
 * layout; the host places it, for example in a toolbar, and it fires onSave.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.sdk.PelroNixSdk

class PelroNixProfileEditView @JvmOverloads constructor(
    context: Context,
    private val sdk: PelroNixSdk,
    private val accountScope: String,
    profile: PelroNixEditableProfile,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val avatarPreview: Bitmap? = null,
) : LinearLayout(context) {
    private var media: PelroNixMediaLoader? = null
    var onEditAvatar: (() -> Unit)? = null
    var onEditNickname: (() -> Unit)? = null
    var onEditGender: (() -> Unit)? = null
    var onEditBirthday: (() -> Unit)? = null
    var onEditSignature: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    val navigationAction: Button = Button(context).apply {
        text = theme.string("保存")
        isAllCaps = false
        label(14f, theme.primary)
        minimumWidth = 0
        minimumHeight = 0
        minWidth = 0
        minHeight = 0
        setPadding(dp(12), 0, dp(12), 0)
        background = shape(Color.TRANSPARENT)
        setOnClickListener { onSave?.invoke() }
    }
    /**
     * This holds the current profile for render and displayName; setProfile replaces it.
     */
    private var value = profile

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        render()
    }

    fun setProfile(profile: PelroNixEditableProfile) {
        value = profile
        render()
    }

    private fun render() {
        removeAllViews()
        // Each render gets a fresh loader; the previous one is released first.
        media?.close()
        media = PelroNixMediaLoader(context, sdk, accountScope)
        // The header is a 132dp full-width band that centres a 92dp avatar container 24dp below
        // its top edge.
        val avatarArea = FrameLayout(context).apply {
            setBackgroundColor(theme.chatBackground)
        }
        val avatarContainer = FrameLayout(context).apply {
            addView(
                avatarView(),
                FrameLayout.LayoutParams(dp(86), dp(86), Gravity.CENTER),
            )
            // The preview is added after the loaded avatar in the same centred 86dp slot, so it is
            // drawn over the avatar and hides it.
            if (avatarPreview != null) {
                addView(
                    ImageView(context).apply {
                        setImageBitmap(avatarPreview)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        contentDescription = theme.string("新头像")
                    },
                    FrameLayout.LayoutParams(dp(86), dp(86), Gravity.CENTER),
                )
            }
            // This is a 26dp camera button in the container's bottom-end corner. The 86dp avatar
            // sits in a 92dp box, so the button overlaps the avatar's edge.
            addView(
                Button(context).apply {
                    defaultIcon("camera", "修改头像", theme, 14, theme.text)
                    setOnClickListener { onEditAvatar?.invoke() }
                    background = shape(theme.surface, 13f, theme.divider)
                },
                FrameLayout.LayoutParams(dp(26), dp(26), Gravity.BOTTOM or Gravity.END),
            )
            // A tap anywhere on the container also triggers onEditAvatar, not just a tap on the
            // camera button.
            setOnClickListener { onEditAvatar?.invoke() }
        }
        avatarArea.addView(
            avatarContainer,
            FrameLayout.LayoutParams(dp(92), dp(92), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(24)
            },
        )
        addView(avatarArea, LayoutParams(MATCH_PARENT, dp(132)))

        val details = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(theme.surface)
            addRow("昵称", displayName(), true) { onEditNickname?.invoke() }
            addRow("性别", value.gender, true) { onEditGender?.invoke() }
            addRow("出生日期", value.birthday, true) { onEditBirthday?.invoke() }
            // The account row has no callback, so it is not clickable or focusable and shows no
            // chevron.
            addRow("账号", value.account, false, callback = null)
            // A blank signature shows placeholder text instead. This row is last, so it draws no
            // divider below it.
            addRow(
                "个性签名",
                value.signature.ifBlank { "签名将展示在你的个人资料页。" },
                true,
                false,
            ) { onEditSignature?.invoke() }
        }
        addView(details, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * This binds the loader stored in media, so it must run after render has assigned the new
     * loader.
     */
    private fun avatarView(): PelroNixAvatarView =
        PelroNixAvatarView(context, theme, initialSize = 32f).apply {
            bind(media, value.user.avatar, displayName())
            contentDescription = theme.string("头像")
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }

    /**
     * The nickname is trimmed first. If it is null or trims to empty, the userId is used, and if
     * that is also empty the result is "?". For example, nickname "  " with userId "u1" gives
     * "u1".
     */
    private fun displayName(): String =
        value.user.nickname?.trim().orEmpty().ifEmpty { value.user.userId.ifEmpty { "?" } }

    private fun LinearLayout.addRow(
        title: String,
        detail: String,
        trailing: Boolean,
        divider: Boolean = true,
        callback: (() -> Unit)?,
    ) {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56)
            setPadding(dp(16), 0, dp(16), 0)
            isClickable = callback != null
            isFocusable = callback != null
            // Screen readers announce the title and detail together, joined by a full-width comma.
            contentDescription = "$title，$detail"
            background = RippleDrawable(
                ColorStateList.valueOf(theme.primaryLight),
                shape(theme.surface, 0f),
                null,
            )
            // Only rows with a callback get a click listener. Each row still gets the ripple
            // background regardless.
            if (callback != null) setOnClickListener { callback() }
        }
        row.addView(
            TextView(context).apply {
                text = title
                label(16f, theme.text)
            },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        row.addView(
            TextView(context).apply {
                text = detail
                label(14f, if (trailing) theme.secondary else theme.tertiary)
                gravity = Gravity.END
                maxLines = 2
            },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.5f),
        )
        // The chevron appears only on trailing rows. Trailing rows also colour the detail text
        // secondary instead of tertiary.
        if (trailing) row.addView(ImageView(context).apply { setImageDrawable(PelroNixChromeIcon("chevron", theme.tertiary, dp(18).toFloat())); contentDescription = null }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { leftMargin = dp(8) })
        addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        if (divider) {
            // The divider is inset 16dp on the left, matching the row's start padding.
            addView(View(context).apply { setBackgroundColor(theme.divider) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply { leftMargin = dp(16) })
        }
    }

    override fun onDetachedFromWindow() {
        // This releases the loader when the view leaves the window. Setting media to null makes
        // the close in a later render do nothing.
        media?.close()
        media = null
        super.onDetachedFromWindow()
    }
}
