/*
 * Renders a non-text chat message as a vertical card inside its own layout. The card is a contact
 * card, a forwarded-chat summary, a file entry, a voice clip, a group notice or a location,
 * depending on the message content type. `bind` clears the old content, parses the JSON content
 * and builds child views. It also stores a closure that can rebuild the same message. The attach
 * and detach callbacks use that closure, a revision counter and the voice animation flags to stop
 * work while detached and restore it on reattach. `playback` updates only the voice widgets that
 * `bind` recorded.
 */
package com.pelronix.uikit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.sdk.PelroNixMessage
import java.io.Closeable
import java.util.Locale
import org.json.JSONObject

class PelroNixRichMessageView(
    context: Context,
    internal val theme: PelroNixTheme,
) : LinearLayout(context) {
    companion object {
        fun fileName(body: JSONObject): String = fileMessageName(body)

        /**
         * Accepts any value whose string form parses as a non-negative Long; otherwise it returns
         * null, including for decimals such as "1.5". Each step divides by 1024: 512 gives "512
         * B", 1536 gives "1.50 KB", and 5000000 gives 4882.81 and then "4.77 MB". The loop stops
         * at EB, so larger results keep growing in EB.
         */
        fun fileSize(value: Any?): String? {
            val size = value?.toString()?.toLongOrNull()?.takeIf { it >= 0L } ?: return null
            if (size < 1024L) return "$size B"
            val units = listOf("KB", "MB", "GB", "TB", "PB", "EB")
            var index = 0
            var result = size.toDouble() / 1024.0
            while (result >= 1024.0 && index < units.lastIndex) {
                result /= 1024.0
                index += 1
            }
            return String.format(Locale.ROOT, "%.2f %s", result, units[index])
        }
    }

    /**
     * Handle returned by the media loader for the location cover; it is closed whenever content is
     * cleared or the view detaches.
     */
    private var cover: Closeable? = null

    private var avatar: PelroNixAvatarView? = null

    private var voiceWave: ImageView? = null

    private var voiceLabel: TextView? = null

    /**
     * Full clip length from the last voice bind, shown whenever playback reports no usable
     * remaining time.
     */
    private var voiceSeconds = 0

    private var waveAnimation: ValueAnimator? = null

    /**
     * The last requested playing state, kept across detach so onAttachedToWindow can restart the
     * animation.
     */
    private var wantsAnimation = false

    /**
     * Rebuilds the last bound message with its original arguments; it is invoked on attach only
     * when needsResume is set.
     */
    private var resume: (() -> Unit)? = null

    private var needsResume = false

    /**
     * Incremented on every clear and detach, so a bitmap callback captured under an older value is
     * ignored.
     */
    private var revision = 0

    init {
        orientation = VERTICAL
        // Needed so child views such as the location image are clipped to the rounded background
        // outline.
        clipToOutline = true
    }

    private fun animateWave(playing: Boolean) {
        wantsAnimation = playing
        // Starts only when attached, when no animator exists yet and when system animations are
        // enabled; areAnimatorsEnabled exists only from API 26, so older versions skip that check.
        // A request made while detached is only recorded in wantsAnimation.
        if (playing && isAttachedToWindow && waveAnimation == null && (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled())) {
            waveAnimation = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 650L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    // The value swings 0→1→0 every 650 ms, pulsing alpha between 0.45 and 1 and
                    // scale between 0.88 and 1.
                    val value = it.animatedValue as Float
                    voiceWave?.apply {
                        alpha = 0.45f + value * 0.55f
                        scaleX = 0.88f + value * 0.12f
                        scaleY = scaleX
                    }
                }
                start()
            }
        } else if (!playing) {
            waveAnimation?.cancel()
            waveAnimation = null
            voiceWave?.apply {
                alpha = 1f
                scaleX = 1f
                scaleY = 1f
            }
        }
    }

    fun playback(active: Boolean, playing: Boolean, remaining: Int) {
        // The remaining count is shown only while this clip is active and has time left; otherwise
        // the full duration is shown, so a finished clip shows 12" again.
        voiceLabel?.text = "${if (active && remaining > 0) remaining else voiceSeconds}\""
        animateWave(playing)
        contentDescription =
            "语音消息，${if (active && remaining > 0) remaining else voiceSeconds}秒，${if (playing) "正在播放，轻点暂停" else "轻点播放"}"
    }

    fun clear() {
        // Runs before voiceWave is nulled so the wave icon is reset to full alpha and scale.
        animateWave(false)
        voiceLabel = null
        voiceWave = null
        resume = null
        needsResume = false
        // Invalidates any pending cover callback from the previous binding.
        revision += 1
        avatar?.clear()
        avatar = null
        cover?.close()
        cover = null
        removeAllViews()
    }

    fun bind(
        message: PelroNixMessage,
        own: Boolean,
        loader: PelroNixMediaLoader?,
        geovisToken: String = "",
    ) {
        // Every bind starts from an empty view, so a recycled view never shows leftovers from
        // another message.
        clear()
        resume = { bind(message, own, loader, geovisToken) }
        needsResume = false
        // Captured so the async cover callback can tell whether this binding is still current.
        val generation = revision
        // Unparseable content becomes an empty object, so every opt lookup below falls back to its
        // default text.
        val content = runCatching { JSONObject(message.content) }.getOrDefault(JSONObject())
        // Only the sender's own voice and group-notice messages get the sent-bubble fill and no
        // border; everything else uses the surface color with a border.
        val bubble = own && setOf("voice", "ntf.group").contains(message.contentType)
        background = shape(
            if (bubble) theme.sentBubbleColor else theme.surface,
            12f,
            if (bubble) null else theme.border,
        )
        setPadding(dp(10), dp(10), dp(10), dp(10))
        when (message.contentType) {
            "card", "x.mixin.card" -> {
                // The first non-blank value among these keys wins; if all are blank, a fixed
                // fallback label is used.
                val name = listOf("name", "nickname", "nickName", "username")
                    .firstNotNullOfOrNull { key -> content.optString(key).takeIf(String::isNotBlank) }
                    ?: "个人名片"
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    val avatarView = PelroNixAvatarView(context, theme).apply {
                        bind(loader, content.optString("avatar"), name)
                    }
                    avatar = avatarView
                    addView(avatarView, LayoutParams(dp(47), dp(47)).apply { marginEnd = dp(12) })
                    addView(bindLabel(name), LayoutParams(0, WRAP_CONTENT, 1f))
                })
                bindDivider("个人名片")
            }
            "forward" -> {
                val title = content.optString("title").ifBlank { "聊天记录" }
                addView(bindLabel(title, textSize = 16f))
                val messages = content.optJSONArray("messages")
                // At most four entries are examined. Skipped entries still count, so if six
                // entries are present and one is invalid, only three lines appear.
                val max = messages?.length()?.coerceAtMost(4) ?: 0
                for (i in 0 until max) {
                    val item = messages?.optJSONObject(i) ?: continue
                    // Entries that fail to parse are turned into empty text and are dropped by the
                    // blank check below.
                    val text = runCatching {
                        val nested = PelroNixMessage.fromJson(item.toString())
                        val name = nested.senderName.orEmpty()
                        "${if (name.isBlank()) "" else "$name: "}${nested.preview().orEmpty()}"
                    }.getOrDefault("")
                    if (text.isBlank()) continue
                    addView(bindLabel(text, textSize = 12f, color = theme.secondary).apply {
                        maxLines = 1
                    }, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(5) })
                }
                bindDivider("聊天记录")
            }
            "file" -> {
                val name = fileMessageName(content)
                // Empty when the name has no dot. The badge shows at most four characters
                // ("NUMBERS" becomes "NUMB"), while the color is chosen from the full extension.
                val ext = name.substringAfterLast('.', "").uppercase(Locale.ROOT)
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(context).apply {
                        text = ext.take(4).ifBlank { "FILE" }
                        label(10f, Color.WHITE)
                        gravity = Gravity.CENTER
                        background = shape(
                            when (ext) {
                                "PDF" -> Color.rgb(211, 47, 47)
                                "DOC", "DOCX" -> Color.rgb(43, 87, 154)
                                "XLS", "XLSX", "NUMBERS" -> Color.rgb(46, 125, 50)
                                "PPT", "PPTX" -> Color.rgb(239, 108, 0)
                                "APK" -> Color.rgb(67, 160, 71)
                                "TXT", "XML", "LOG" -> Color.rgb(96, 125, 139)
                                else -> Color.rgb(144, 164, 174)
                            },
                            4f,
                        )
                    }, LayoutParams(dp(32), dp(40)).apply { marginEnd = dp(12) })
                    addView(LinearLayout(context).apply {
                        orientation = VERTICAL
                        addView(bindLabel(name))
                        // "size" is used unless it is missing or JSON null, in which case
                        // "fileLength" is tried; an unparseable value simply hides the size line.
                        val size = content.opt("size")?.takeUnless { it == JSONObject.NULL }
                            ?: content.opt("fileLength")
                        fileSize(size)?.let { value ->
                            addView(
                                bindLabel(value, textSize = 12f, color = theme.secondary),
                                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) },
                            )
                        }
                    }, LayoutParams(0, WRAP_CONTENT, 1f))
                })
            }
            "voice" -> {
                val seconds = content.optInt("duration", 0).coerceAtLeast(0)
                addView(LinearLayout(context).apply {
                    gravity = (if (own) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
                    // The width grows 1.5 dp per second up to 60 seconds, using integer division:
                    // 7 s gives 80 + 10 = 90 dp, and 60 s or more gives 170 dp.
                    minimumWidth = dp(80 + seconds.coerceIn(0, 60) * 3 / 2)
                    minimumHeight = dp(32)
                    val wave = ImageView(context).apply {
                        setImageDrawable(WaveDrawable(own, this@PelroNixRichMessageView))
                    }
                    val label = bindLabel("$seconds\"", textSize = 15f, color = if (own) Color.WHITE else theme.text).apply {
                        fontFeatureSettings = "tnum"
                    }
                    // These references let playback() update this clip later; onDetachedFromWindow
                    // also uses voiceWave to decide that voice content need not be rebuilt.
                    voiceSeconds = seconds
                    voiceLabel = label
                    voiceWave = wave
                    // Own messages put the label before the wave, so the wave sits at the outer
                    // edge on both sides.
                    if (own) {
                        addView(label)
                        addView(wave, LayoutParams(dp(20), dp(20)).apply { marginStart = dp(12) })
                    } else {
                        addView(wave, LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(12) })
                        addView(label)
                    }
                })
                contentDescription = "语音消息，${seconds}秒"
            }
            "ntf.group" -> {
                addView(bindLabel("群公告", textSize = 12f, color = if (own) Color.WHITE else theme.secondary))
                bindDivider("")
                addView(bindLabel(
                    content.optString("text").ifBlank { content.optString("content") },
                    color = if (own) Color.WHITE else theme.text,
                ).apply {
                    // Removes the two-line limit that bindLabel applies, so the whole notice text
                    // is shown.
                    maxLines = Int.MAX_VALUE
                    ellipsize = null
                })
            }
            "loc", "location" -> {
                // The outer padding is dropped so the map area spans the full card width; the text
                // block adds its own padding instead.
                setPadding(0, 0, 0, 0)
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL
                    setPadding(dp(10), dp(10), dp(10), dp(10))
                    addView(bindLabel(content.optString("name").ifBlank { content.optString("title").ifBlank { "位置" } }))
                    val address = content.optString("address")
                    if (address.isNotBlank()) {
                        addView(bindLabel(address, textSize = 12f, color = theme.secondary), LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                            topMargin = dp(4)
                        })
                    }
                })
                // A local that shadows the field, which is why the assignment below qualifies the
                // field with this@.
                val cover = content.optString("locationCover").ifBlank { content.optString("imageUrl") }
                // Only http or https addresses are loaded; any other value falls back to a map
                // view or a static placeholder.
                if (cover.startsWith("https://") || cover.startsWith("http://")) {
                    val image = ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER
                        setBackgroundColor(theme.chatBackground)
                        setImageResource(android.R.drawable.ic_menu_mylocation)
                        setColorFilter(theme.secondary)
                        contentDescription = "位置地图"
                    }
                    addView(image, LayoutParams(MATCH_PARENT, dp(90)))
                    // Ignore a bitmap that arrives after the view was cleared or rebound.
                    this@PelroNixRichMessageView.cover = loader?.avatar(cover) { bitmap ->
                        if (generation == revision && bitmap != null) {
                            image.clearColorFilter()
                            image.scaleType = ImageView.ScaleType.CENTER_CROP
                            image.setImageBitmap(bitmap)
                        }
                    }
                } else {
                    // Parsed from the raw message content rather than the JSON object above; an
                    // interactive map is shown only when both a location and a token are present.
                    val location = PelroNixLocation.fromJson(message.content)
                    if (location != null && geovisToken.isNotBlank()) {
                        addView(PelroNixGeoVisMapView(context, theme).apply {
                            configure(geovisToken, location, false)
                        }, LayoutParams(MATCH_PARENT, dp(90)))
                    } else {
                        addView(ImageView(context).apply {
                            scaleType = ImageView.ScaleType.CENTER
                            setBackgroundColor(theme.chatBackground)
                            setImageResource(android.R.drawable.ic_menu_mylocation)
                            setColorFilter(theme.secondary)
                            contentDescription = "位置地图"
                        }, LayoutParams(MATCH_PARENT, dp(90)))
                    }
                }
            }
        }
    }

    /**
     * Shared text factory: two lines at most, ellipsized at the end, unless a caller overrides
     * that.
     */
    private fun bindLabel(
        value: String,
        textSize: Float = 14f,
        color: Int = theme.text,
    ) = TextView(context).apply {
        text = value
        label(textSize, color)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Adds a 1 dp border-colored line with 5 dp margins, followed by a small secondary-colored
     * caption (empty for group notices).
     */
    private fun bindDivider(value: String) {
        addView(View(context).apply { setBackgroundColor(theme.border) }, LayoutParams(MATCH_PARENT, dp(1)).apply {
            topMargin = dp(5)
            bottomMargin = dp(5)
        })
        addView(bindLabel(value, textSize = 12f, color = theme.secondary))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebuilds non-voice content that was torn down on detach; bind then resets needsResume,
        // so this runs once per reattach.
        if (needsResume) resume?.invoke()
        animateWave(wantsAnimation)
    }

    override fun onDetachedFromWindow() {
        // Only the animator is dropped, and wantsAnimation is kept so attaching again resumes the
        // pulse.
        waveAnimation?.cancel()
        waveAnimation = null
        // Non-voice content is rebuilt when the view is attached again.
        needsResume = voiceWave == null
        avatar?.clear()
        cover?.close()
        cover = null
        // Makes any cover load still in flight drop its bitmap.
        revision += 1
        super.onDetachedFromWindow()
    }
}
