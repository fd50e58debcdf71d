/*
 * Shows a file message's type, name and size, downloads the file through the media loader when
 * asked, and hands the local copy to other apps through a FileProvider content URI. One action
 * button changes role with state: while a request is in flight it cancels, once a file is held it
 * opens it, and otherwise it starts a download. Download, cancelDownload and dismiss share a
 * generation counter, so callbacks from earlier requests are ignored. Dismissing cancels any
 * pending request and returns the held file to the loader through release.
 */
package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.pelronix.sdk.PelroNixMessage
import java.io.Closeable
import java.io.File
import java.util.Locale
import org.json.JSONObject

class PelroNixFilePreviewDialog(
    context: Context,
    private val message: PelroNixMessage,
    private val loader: PelroNixMediaLoader,
    private val theme: PelroNixTheme,
) : Dialog(context) {
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var action: Button
    private lateinit var share: Button
    /**
     * Non-null only while a download is in flight, and it takes priority in the action button's
     * choice of branch.
     */
    private var request: Closeable? = null
    /**
     * Raised on every download start, cancel and dismiss, so a callback that captured an older
     * value knows its request no longer counts.
     */
    private var generation = 0
    /**
     * Set only after a successful download, and cleared when the file is missing on disk or when
     * the dialog is dismissed.
     */
    private var file: File? = null
    /**
     * Content that is not valid JSON becomes an empty object, so the name falls back to the
     * default label and no size is shown.
     */
    private val body: JSONObject = runCatching { JSONObject(message.content) }.getOrDefault(JSONObject())
    private val name: String = fileMessageName(body)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(24), dp(24), dp(24))
            setBackgroundColor(theme.surface)
        }
        // For example, "report.final.pdf" gives "PDF", a name with no dot gives "FILE", and the
        // label is cut to eight characters.
        val extension = name.substringAfterLast('.', "FILE").uppercase(Locale.ROOT)
        content.addView(createLabel(extension.take(8), 28f, theme.primary))
        content.addView(createLabel(name, 18f, theme.text))
        // The first key whose value parses as a non-negative long wins, so a "size" of "abc" is
        // skipped and a "fileLength" of 2048 is used.
        val size = listOf("size", "fileLength", "fileSize", "file_size")
            .firstNotNullOfOrNull { key -> body.opt(key)?.toString()?.toLongOrNull()?.takeIf { it >= 0L } }
        if (size != null) {
            content.addView(createLabel(Formatter.formatShortFileSize(context, size), 14f, theme.secondary))
        }
        status = createLabel("下载后可使用系统应用预览文件", 14f, theme.secondary)
        content.addView(status)
        progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        content.addView(progress, LinearLayout.LayoutParams(-1, dp(8)))
        action = Button(context).apply {
            text = "下载文件"
            setOnClickListener {
                when {
                    request != null -> cancelDownload()
                    file != null -> open(false)
                    else -> download()
                }
            }
        }
        content.addView(action, LinearLayout.LayoutParams(-1, -2))
        share = Button(context).apply {
            text = "用其他应用打开或分享"
            visibility = View.GONE
            setOnClickListener { open(true) }
        }
        content.addView(share, LinearLayout.LayoutParams(-1, -2))
        content.addView(Button(context).apply { text = "关闭"; setOnClickListener { dismiss() } }, LinearLayout.LayoutParams(-1, -2))
        setContentView(ScrollView(context).apply { isFillViewport = true; addView(content) })
        window?.setLayout(-1, -1)
    }

    private fun createLabel(value: String, size: Float, color: Int): TextView = TextView(context).apply {
        text = value
        textSize = size
        gravity = Gravity.CENTER
        setTextColor(color)
        setPadding(0, dp(10), 0, dp(10))
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private fun download() {
        // Callbacks from a cancelled or superseded download carry a stale token and are ignored.
        val token = ++generation
        status.text = "正在下载…"
        action.text = "取消下载"
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        request = loader.download(message, onProgress = { current, total ->
            if (token != generation || !isShowing) return@download
            progress.isIndeterminate = total <= 0
            if (total > 0) {
                // For example, 512 of 2048 bytes gives 25, and coerceIn holds the value at 100 if
                // current runs past total.
                progress.progress = (current * 100 / total).coerceIn(0, 100).toInt()
                status.text = "正在下载 ${progress.progress}%"
            }
        }) { result, error ->
            if (token != generation || !isShowing) {
                // A late result still goes back to the loader, because this dialog will no longer
                // track or release it.
                result?.let(loader::release)
                return@download
            }
            request = null
            progress.visibility = View.GONE
            // A reported error counts as failure even when a file also arrives, so file stays null
            // and the next tap downloads again.
            if (result == null || error != null) {
                result?.let(loader::release)
                status.text = error?.message ?: "文件下载失败，请重试"
                action.text = "重新下载"
            } else {
                file = result
                status.text = "已下载，可打开预览"
                action.text = "打开文件"
                share.visibility = View.VISIBLE
            }
        }
    }

    private fun cancelDownload() {
        // The generation is raised before close, so any callback that close triggers is already
        // stale.
        generation++
        request?.close()
        request = null
        progress.visibility = View.GONE
        status.text = "已取消下载"
        action.text = "重新下载"
    }

    private fun open(sharing: Boolean) {
        val opened = file ?: return
        // The cached file may have been deleted since the download; the state is reset so the next
        // tap downloads again.
        if (!opened.isFile) {
            file = null
            share.visibility = View.GONE
            action.text = "重新下载"
            status.text = "本地文件不存在，请重新下载"
            return
        }
        try {
            // The authority must match a FileProvider that the app declares. The four-argument
            // form gives the message's name as the display name.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.pelronix.uikit.files",
                opened,
                name,
            )
            val intent = if (sharing) {
                // For sharing, the read grant is placed on the inner ACTION_SEND so the chosen app
                // can read the stream.
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType(fileMessageMime(body))
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "打开或分享文件",
                )
            } else {
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, fileMessageMime(body))
            }
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) {
            // Any failure, including no matching activity or a file the provider will not map,
            // only updates the status text and keeps the file for another try.
            status.text = "未找到可打开此文件的应用，可尝试分享"
        }
    }

    override fun dismiss() {
        // The generation is raised before the request is closed, so a completion that arrives
        // during teardown takes the stale path.
        generation++
        request?.close()
        request = null
        file?.let(loader::release)
        file = null
        super.dismiss()
    }
}
