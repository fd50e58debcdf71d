/*
 * Builds the group screens' views: a preview grid of member tiles with a footer, full-page group
 * screens with a header bar, and a modal that is either a centered alert (message or text input)
 * or a bottom option list. It also reads when a member's mute ends. Every view hands taps back to
 * caller-supplied lambdas and keeps no state of its own. The page helpers wrap the same
 * header-plus-content layout in either a full-page Dialog or a presenter-managed page.
 * groupMemberMuted depends on groupMemberMuteUntil, which accepts numeric seconds, numeric
 * milliseconds or date strings.
 */
package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.sdk.PelroNixUser
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Lays out members first, then an invite tile, then a remove tile for managers, in rows of five,
 * with a footer below that calls open.
 */
fun groupMembersOverview(
    context: Context,
    members: List<PelroNixUser>,
    manager: Boolean,
    theme: PelroNixTheme,
    avatars: PelroNixMediaLoader?,
    open: () -> Unit,
    invite: () -> Unit,
    remove: () -> Unit,
    profile: (PelroNixUser) -> Unit
): View {
    // A manager sees 8 members plus invite and remove, which is 10 tiles. Anyone else sees 9
    // members plus invite, also 10. So the grid never holds more than two full rows.
    val displayLimit = if (manager) 8 else 9
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(16), dp(16), 0)
        setBackgroundColor(theme.surface)
    }
    val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // tile() captures and changes rowView and count, so every tile must be added through it and in
    // display order.
    var rowView = LinearLayout(context)
    grid.addView(rowView, LinearLayout.LayoutParams(-1, -2))
    var count = 0
    // symbol is shown only when user is null; for a member, the avatar and the optional role badge
    // take its place.
    fun tile(title: String, user: PelroNixUser?, symbol: String, action: () -> Unit) {
        val tile = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            contentDescription = title
            setOnClickListener { action() }
        }
        val avatarFrame = FrameLayout(context)
        if (user != null) {
            val avatar = PelroNixAvatarView(
                context,
                theme.copy(primary = theme.text, primaryLight = if (theme.surface == -1) 0xFFEEF0F2.toInt() else 0xFF2E3036.toInt()),
                initialSize = 15f
            ).apply { bind(avatars, user.avatar, title) }
            avatarFrame.addView(avatar, FrameLayout.LayoutParams(-1, -1))
            // memberRole: 2 is the owner, any other positive value an admin.
            val roleValue = user.integer("memberRole")?.toInt() ?: 0
            if (roleValue > 0) {
                val badge = TextView(context).apply {
                    text = if (roleValue == 2) "群主" else "管理员"
                    label(9f, Color.WHITE)
                    gravity = Gravity.CENTER
                    setBackgroundColor(0x88000000.toInt())
                }
                avatarFrame.addView(
                    badge,
                    FrameLayout.LayoutParams(-1, root.dp(15), Gravity.BOTTOM)
                )
            }
            // The rounded background together with clipToOutline crops the avatar and its bottom
            // badge to the same outline.
            avatarFrame.background = avatarFrame.shape(theme.primaryLight, 24f)
            avatarFrame.clipToOutline = true
        } else {
            avatarFrame.addView(TextView(context).apply {
                text = symbol
                label(28f, theme.secondary)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setStroke(root.dp(1), theme.border)
                }
            }, FrameLayout.LayoutParams(-1, -1))
        }
        tile.addView(avatarFrame, LinearLayout.LayoutParams(root.dp(48), root.dp(48)))
        tile.addView(TextView(context).apply {
            text = title
            label(11f, theme.text)
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = root.dp(5) })
        // The second row is created once, just before the sixth tile. With the 10-tile cap this
        // gives at most two rows, and five or fewer tiles stay in the first row.
        if (count == 5) {
            rowView = LinearLayout(context)
            grid.addView(rowView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = root.dp(12) })
        }
        rowView.addView(tile, LinearLayout.LayoutParams(0, -2, 1f))
        count += 1
    }

    members.take(displayLimit).forEach { user ->
        tile(directoryName(user), user, "") {
            profile(user)
        }
    }
    tile("邀请", null, "+", invite)
    if (manager) tile("移除", null, "−", remove)
    // Fill the last row so every tile keeps the same width.
    val padding = (5 - count % 5) % 5
    repeat(padding) {
        rowView.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
    }
    root.addView(grid, LinearLayout.LayoutParams(-1, -2))
    val footer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The footer shows members.size, the full list, not the number of member tiles drawn
        // above.
        contentDescription = "查看全部群成员，${members.size}/200人"
        isClickable = true
        isFocusable = true
        setOnClickListener { open() }
    }
    footer.addView(TextView(context).apply {
        text = "查看全部群成员"
        label(16f, theme.text)
    }, LinearLayout.LayoutParams(0, -2, 1f))
    footer.addView(TextView(context).apply {
        text = "${members.size}/200人"
        label(14f, theme.secondary)
    }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = root.dp(12) })
    footer.addView(ImageView(context).apply {
        setImageDrawable(PelroNixGroupIcon("chevron", theme.tertiary, resources.displayMetrics.density))
    }, LinearLayout.LayoutParams(root.dp(8), root.dp(14)))
    root.addView(footer, LinearLayout.LayoutParams(-1, root.dp(56)).apply { topMargin = root.dp(16) })
    // The whole block also opens the full list; taps on tiles go to their own listeners.
    root.setOnClickListener { open() }
    return root
}

/**
 * A member with no readable mute end counts as 0, so they are not muted for any positive now. The
 * comparison is strict, so at the exact end instant the member already counts as unmuted.
 */
fun groupMemberMuted(user: PelroNixUser, now: Long = System.currentTimeMillis()): Boolean =
    (groupMemberMuteUntil(user) ?: 0L) > now

/**
 * Returns the mute end in epoch milliseconds, or null when neither key is present or no format
 * matches. muteEndTimestamp wins when both keys exist.
 */
fun groupMemberMuteUntil(user: PelroNixUser): Long? {
    val raw = user.string("muteEndTimestamp") ?: user.string("muteEndTime") ?: return null
    // "5000" is not above 1e11, so it becomes 5_000_000 ms, while "200000000000" stays
    // 200_000_000_000 ms. Fractional seconds work too: "1.5" gives 1500.
    raw.toDoubleOrNull()?.let { seconds ->
        // Values above 1e11 are already milliseconds; smaller ones are seconds.
        return (seconds * if (seconds > 100_000_000_000) 1 else 1_000).toLong()
    }
    // The patterns are tried in order, the millisecond form first, each with a fresh formatter.
    // parse(String) may match only a prefix of the text, so this order decides which pattern wins.
    // The last pattern has no offset, so it is read in the device's default time zone.
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss")) {
        try {
            val parsed = SimpleDateFormat(pattern, Locale.US).parse(raw)
            if (parsed != null) return parsed.time
        } catch (_: Exception) {
            // Try the next pattern.
        }
    }
    return null
}

/**
 * The header is a 48-tall bar with a centered bold title, a back button on the left that calls
 * dismiss, and an optional action on the right. Below it the content gets all the remaining height
 * (0 height, weight 1).
 */
private fun pelroNixGroupPageContent(
    context: Context,
    title: String,
    content: View,
    theme: PelroNixTheme,
    action: View? = null,
    dismiss: () -> Unit
): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(theme.chatBackground)
    addView(FrameLayout(context).apply {
        setBackgroundColor(theme.surface)
        addView(TextView(context).apply {
            text = title
            label(17f, theme.text)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(-1, dp(48)))
        addView(Button(context).apply {
            defaultIcon("back", "返回", theme)
            // The group icon is drawn as the button's foreground, above whatever defaultIcon set.
            foreground = PelroNixGroupIcon("back", theme.text, resources.displayMetrics.density)
            setOnClickListener { dismiss() }
        }, FrameLayout.LayoutParams(dp(56), dp(48), Gravity.LEFT))
        action?.let {
            addView(it, FrameLayout.LayoutParams(-2, dp(48), Gravity.RIGHT).apply { rightMargin = dp(8) })
        }
    })
    addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
}

fun showPelroNixGroupPage(
    context: Context,
    title: String,
    content: View,
    theme: PelroNixTheme,
    action: View? = null
): Dialog {
    // The dialog is created before the content so that its dismiss can be wired into the back
    // button.
    val dialog = pelroNixFullPageDialog(context)
    return showPelroNixFullPageDialog(dialog, pelroNixGroupPageContent(context, title, content, theme, action, dialog::dismiss), theme)
}

fun presentPelroNixGroupPage(
    context: Context,
    title: String,
    content: View,
    theme: PelroNixTheme,
    action: View? = null,
    presenter: PelroNixPagePresenter? = null
): PelroNixPagePresentation {
    // lateinit lets the back-button lambda refer to the presentation before it is assigned. The
    // lambda reads it only when it runs, so dismiss must not fire before presentPelroNixRawPage
    // returns.
    lateinit var presentation: PelroNixPagePresentation
    presentation = presentPelroNixRawPage(context, pelroNixGroupPageContent(context, title, content, theme, action) { presentation.dismiss() }, theme, presenter)
    return presentation
}

/**
 * accept gets 0 from the confirm button, or the tapped option's index in list mode. Cancel and
 * taps outside the card dismiss without calling accept. When options is given, message, input and
 * inputValidator are ignored; when input is given, message is ignored.
 */
fun showGroupModal(
    context: Context,
    title: String,
    message: String? = null,
    options: List<String>? = null,
    input: EditText? = null,
    inputValidator: ((String) -> String?)? = null,
    accept: (Int) -> Unit
): Dialog {
    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // The root fills the window, so any tap outside the card dismisses the dialog.
    val root = FrameLayout(context).apply { setOnClickListener { dialog.dismiss() } }
    val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = shape(Color.WHITE, 12f)
        clipToOutline = true
        // The empty listener consumes taps on the card, so they never reach root and never close
        // the dialog.
        setOnClickListener {}
    }
    if (options == null) {
        card.addView(context.showGroupModalLabel(title, 18f, lineHeight = 26).apply {
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(root.dp(24), root.dp(32), root.dp(24), root.dp(8)) })
        if (input != null) {
            card.addView(input, LinearLayout.LayoutParams(-1, root.dp(48)).apply {
                setMargins(root.dp(24), root.dp(16), root.dp(24), root.dp(24))
            })
        } else {
            card.addView(context.showGroupModalLabel(message.orEmpty(), 16f, 0xFF666666.toInt(), 24), LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(root.dp(24), 0, root.dp(24), root.dp(24))
            })
        }
        card.addView(View(context).apply { setBackgroundColor(0xFFE7E7E7.toInt()) }, LinearLayout.LayoutParams(-1, 1))
        card.addView(LinearLayout(context).apply {
            addView(context.showGroupModalLabel("取消", 16f).apply {
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(0, root.dp(56), 1f))
            addView(View(context).apply { setBackgroundColor(0xFFE7E7E7.toInt()) }, LinearLayout.LayoutParams(1, -1))
            addView(context.showGroupModalLabel(
                if (input == null) "确定" else "完成",
                16f,
                if (input == null) 0xFFF44336.toInt() else 0xFF0052D9.toInt()
            ).apply {
                setOnClickListener {
                    // The validator runs only when both input and inputValidator exist. If it
                    // returns "too long", that text becomes the input's error and the dialog stays
                    // open. If it returns null, the dialog is dismissed and then accept(0) runs.
                    val error = if (input != null && inputValidator != null) inputValidator(input.text.toString()) else null
                    if (error != null) input?.error = error else {
                        dialog.dismiss()
                        accept(0)
                    }
                }
            }, LinearLayout.LayoutParams(0, root.dp(56), 1f))
        })
        root.addView(card, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply {
            setMargins(root.dp(32), 0, root.dp(32), 0)
        })
    } else {
        card.addView(context.showGroupModalLabel(title, 14f, 0xFF666666.toInt()), LinearLayout.LayoutParams(-1, root.dp(46)))
        // Each option cell is 56 tall with a 1-pixel bottom divider, and the index passed to
        // accept is the option's position in the list.
        options.forEachIndexed { index, option ->
            val cell = FrameLayout(context)
            cell.addView(context.showGroupModalLabel(option, 16f).apply {
                setOnClickListener {
                    dialog.dismiss()
                    accept(index)
                }
            }, FrameLayout.LayoutParams(-1, -1))
            cell.addView(View(context).apply { setBackgroundColor(0xFFE7E7E7.toInt()) }, FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM))
            card.addView(cell, LinearLayout.LayoutParams(-1, root.dp(56)))
        }
        card.addView(View(context).apply { setBackgroundColor(0xFFF3F3F3.toInt()) }, LinearLayout.LayoutParams(-1, root.dp(8)))
        card.addView(context.showGroupModalLabel("取消", 16f).apply {
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(-1, root.dp(48)))
        root.addView(card, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }
    dialog.setContentView(root)
    dialog.show()
    // These window settings are applied after show(): a transparent background, a 0.54 dim, and a
    // full-screen size so root covers the screen for outside taps.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window?.setDimAmount(0.54f)
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    return dialog
}

/**
 * Builds a centered label, black unless a color is given; the card, option and button texts all
 * use it.
 */
private fun Context.showGroupModalLabel(
    text: String,
    size: Float,
    color: Int = Color.BLACK,
    lineHeight: Int? = null
): TextView = object : TextView(this) {
    // When lineHeight is given, the measured height is forced to dp(lineHeight) times lineCount,
    // so 26 with two lines gives dp(26) * 2, whatever height the text measured on its own.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        lineHeight?.let { setMeasuredDimension(measuredWidth, dp(it) * lineCount) }
    }
}.apply {
    this.text = text
    label(size, color)
    gravity = Gravity.CENTER
    // letterSpacing is measured in ems, so size 16 gives 0.25 / 16 = 0.015625 em.
    letterSpacing = 0.25f / size
    // The extra spacing is the target minus the font's own spacing, so each line advances by
    // exactly dp(lineHeight), which matches the height forced in onMeasure.
    lineHeight?.let { setLineSpacing(dp(it).toFloat() - paint.fontSpacing, 1f) }
}
