/*
 * Builds a two-step report screen: a scrollable list of reasons with one marked, then, after the
 * next button, a form showing that reason, a description field capped at 200 characters and a
 * gallery of up to 4 images. Images arrive through `pick`, which is given the number of free slots
 * and answers with images or an error. The form goes out through `submit` as reason, its
 * description, trimmed text and comma-joined image URLs. `selected`, `images`, `activeUploads` and
 * `sending` are shared by both steps and the callbacks, and each callback answer is applied
 * through `post`.
 */
package com.pelronix.demo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.pelronix.uikit.PelroNixTheme

/**
 * `completed` is called only after a `submit` answer with a null error.
 */
internal class DemoContactReport(
    context: Context,
    private val pick: (Int, (List<DemoReportImage>, String?) -> Unit) -> Unit,
    private val submit: (String, String, String, String, (String?) -> Unit) -> Unit,
    private val completed: () -> Unit,
) : LinearLayout(context) {
    private val theme = PelroNixTheme.system(context)
    /**
     * Each index here matches the same index in `reasonDescriptions`, and `selected` indexes both
     * lists.
     */
    private val reasons = listOf("垃圾营销", "色情低俗", "欺诈诈骗", "谣言虚假信息", "骚扰辱骂", "侵权抄袭", "赌博博彩", "违法违禁品", "冒充他人", "诱导分享关注", "其他")
    // In the order of `reasons`; a reason with no description of its own gets an empty one.
    private val reasonDescriptions = listOf(
        "可能含有虚假营销、夸张宣传、售卖假冒商品等有关售卖及违规广告的内容。",
        "对话中可能含有展示或隐晦表达淫秽色情、诱惑诱导性交友、渲染低级味的内容。",
        "对话中可能含有通过推荐养老产品、虚假宣传、冒充身份、虚假感情、理财推荐等虚构事实或者隐瞒真相的形式诱导产生财产损失的内容。",
        "对话中可能含有虚假信息，包含但不限于对社会新闻事件或专业领域知识的不实阐述、错误解读。",
        "对话中可能含有针对他人进行谩骂攻击、恶意诽谤/揣度、侮辱讽刺，涉嫌侵犯他人隐私的网络行为。",
        "",
        "对话中可能含有管制枪械、刀具、违禁品、毒品、以及赌博相关、野生动植物相关内容。",
        "对话中可能含有管制枪械、刀具、违禁品、毒品、以及赌博相关、野生动植物相关内容。",
        "",
        "",
        "对话中，可能含有针对谩骂他人进行谩骂攻击、恶意诽谤/揣度、侮辱讽刺，涉嫌侵犯他人隐私的网暴行为",
    )
    /**
     * Starts at 0, so the first reason is already marked before any tap.
     */
    private var selected = 0
    /**
     * Holds the picked image URLs in pick order; they are joined with commas on submit and are the
     * keys of the preview map.
     */
    private val images = mutableListOf<String>()
    /**
     * True from a submit tap until its answer arrives; while it is set, add, remove and submit
     * taps do nothing.
     */
    private var sending = false
    /**
     * Counts slots offered to `pick` requests still waiting for an answer. Added to `images.size`, it keeps the
     * total at 4 or fewer and blocks submitting.
     */
    private var activeUploads = 0

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        selectReason()
    }
    /**
     * Converts dp to pixels by adding .5 and truncating: 5 dp at density 2.625 is 13.125, plus .5
     * gives 13.625, so 13 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
    private fun label(value: String, size: Float = 16f) = TextView(context).apply { text = value; textSize = size; setTextColor(theme.text); setPadding(dp(16), dp(14), dp(16), dp(14)) }
    /**
     * Zero elevation and a null `stateListAnimator` keep the flat rounded background free of the
     * default pressed shadow.
     */
    private fun action(value: String, block: () -> Unit) = Button(context).apply { text = value; isAllCaps = false; textSize = 16f; setTextColor(Color.WHITE); elevation = 0f; stateListAnimator = null; background = GradientDrawable().apply { setColor(theme.primary); cornerRadius = dp(8).toFloat() }; setOnClickListener { block() } }
    private fun selectReason() {
        addView(label("请选择举报原因", 13f))
        val list = LinearLayout(context).apply { orientation = VERTICAL }
        // Height 0 with weight 1 gives the list the leftover space, so the next button stays at
        // the bottom.
        addView(ScrollView(context).apply { addView(list) }, LayoutParams(-1, 0, 1f))
        val marks = mutableListOf<TextView>()
        reasons.forEachIndexed { index, value ->
            list.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(14))
                setBackgroundColor(theme.surface)
                // A tap anywhere on the row selects it and redraws every mark, so only one tick
                // shows.
                setOnClickListener { selected = index; updateSelection(marks, this@DemoContactReport) }
                addView(TextView(context).apply { text = value; textSize = 16f; setTextColor(theme.text) }, LinearLayout.LayoutParams(0, -2, 1f))
                // The reason is kept as the content description because the visible text is only a
                // tick or nothing.
                marks += TextView(context).apply { gravity = Gravity.CENTER; textSize = 12f; contentDescription = value }
                addView(marks.last(), LinearLayout.LayoutParams(dp(20), dp(20)))
            })
            list.addView(View(context).apply { setBackgroundColor(theme.divider) }, LinearLayout.LayoutParams(-1, 1))
        }
        // Draws the starting state with reason 0 marked.
        updateSelection(marks, this)
        addView(action("下一步") { details() }, LayoutParams(-1, dp(46)).apply { setMargins(dp(16), dp(12), dp(16), dp(12)) })
    }
    /**
     * The chosen mark gets a filled primary circle with a tick, and the others get a transparent
     * circle with a secondary outline.
     */
    private fun updateSelection(marks: List<TextView>, report: DemoContactReport) {
        marks.forEachIndexed { index, mark ->
            mark.text = if (index == report.selected) "✓" else ""; mark.setTextColor(Color.WHITE)
            mark.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(if (index == report.selected) report.theme.primary else Color.TRANSPARENT); setStroke(report.dp(1), if (index == report.selected) report.theme.primary else report.theme.secondary) }
        }
    }
    /**
     * Replaces the reason list with the form. The reason index is fixed from here on, because this
     * view offers no way back to the list.
     */
    private fun details() {
        removeAllViews()
        val content = LinearLayout(context).apply { orientation = VERTICAL }
        addView(ScrollView(context).apply { addView(content) }, LayoutParams(-1, 0, 1f))
        content.addView(label("举报理由", 13f))
        content.addView(label(reasons[selected]))
        content.addView(label(reasonDescriptions[selected], 13f))
        content.addView(label("举报描述", 16f))
        content.addView(label("请尽可能得描述事情经过", 13f))
        val text = EditText(context).apply {
            hint = "详细描述举报内容"; minLines = 5; gravity = Gravity.TOP; textSize = 15f; setTextColor(theme.text); setBackgroundColor(theme.input); filters = arrayOf(InputFilter.LengthFilter(200))
        }
        content.addView(text, LayoutParams(-1, -2).apply { setMargins(dp(16), 0, dp(16), 0) })
        // Its length is updated on each change and cannot pass 200 because of the length filter.
        val counter = label("0/200", 13f).apply { gravity = Gravity.END }
        content.addView(counter)
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { counter.text = "${value?.length ?: 0}/200" }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        content.addView(label("图片材料提交(最多4张)"))
        val gallery = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(16), 0, dp(16), 0) }
        content.addView(gallery)
        val preview = mutableMapOf<String, Bitmap>()
        // Declared before it is assigned because the remove and pick handlers inside it call it
        // again.
        lateinit var render: () -> Unit
        // Lateinit because the button's own click handler refers to it.
        lateinit var send: Button
        // The add tile shows only below 4 images. Each pick reserves the slots it is offered, so
        // pending picks never share a free slot. Results are posted to the UI thread.
        // The counter is decreased before the attach check, and results are dropped once the view
        // is detached.
        render = {
            gallery.removeAllViews()
            val tiles = images.map { url -> FrameLayout(context).apply { background = GradientDrawable().apply { setColor(theme.input); cornerRadius = dp(8).toFloat() }; clipToOutline = true
                addView(ImageView(context).apply { setImageBitmap(preview[url]); scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(-1, -1))
                // Removal is blocked while sending, so the URLs already passed to `submit` stay
                // the ones shown.
                addView(TextView(context).apply { this.text = "×"; contentDescription = "移除"; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setBackgroundColor(theme.danger); setOnClickListener { if (!sending) { images.remove(url); preview.remove(url); render() } } }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.END or Gravity.TOP))
            } }.toMutableList<View>()
            if (images.size < 4) tiles += TextView(context).apply { this.text = "+"; textSize = 26f; gravity = Gravity.CENTER; contentDescription = "添加图片（最多 4 张）"; setTextColor(theme.secondary); background = GradientDrawable().apply { setColor(theme.input); cornerRadius = dp(8).toFloat(); setStroke(dp(1), theme.divider) }; setOnClickListener { if (images.size + activeUploads < 4 && !sending) { val free = 4 - images.size - activeUploads; activeUploads += free; pick(free) { selected, error -> post { activeUploads -= free; if (!isAttachedToWindow) return@post; if (error != null) Toast.makeText(context, error, Toast.LENGTH_LONG).show() else if (selected.isNotEmpty()) { selected.forEach { item -> images += item.url; preview[item.url] = item.preview }; render() } } } } } }
            // 80dp tiles with a 10dp gap per row
            val columns = ((resources.displayMetrics.widthPixels - dp(32) + dp(10)) / dp(90)).coerceAtLeast(1)
            tiles.chunked(columns).forEach { row -> gallery.addView(LinearLayout(context).apply { row.forEach { addView(it, LinearLayout.LayoutParams(dp(80), dp(80)).apply { rightMargin = dp(10) }) } }, LayoutParams(-1, -2).apply { bottomMargin = dp(10) }) }
        }
        // With no images yet, this shows only the add tile.
        render()
        send = action("提交") {
            // Waits for every pending pick, since its images would otherwise be missing from the
            // joined URLs.
            if (sending || activeUploads > 0) { Toast.makeText(context, "请等待图片上传完成", Toast.LENGTH_SHORT).show(); return@action }
            sending = true
            // Blocks a second send until the answer arrives; it is enabled again after both
            // success and error.
            send.isEnabled = false
            // Resetting `sending` in the answer lets a failed submit be retried, and an answer
            // that arrives after the view is detached is ignored.
            submit(reasons[selected], reasonDescriptions[selected], text.text.toString().trim(), images.joinToString(",")) { error -> post { if (!isAttachedToWindow) return@post; sending = false; send.isEnabled = true; if (error == null) completed() else Toast.makeText(context, error, Toast.LENGTH_LONG).show() } }
        }
        addView(send, LayoutParams(-1, dp(46)).apply { setMargins(dp(16), dp(12), dp(16), dp(12)) })
    }
}
