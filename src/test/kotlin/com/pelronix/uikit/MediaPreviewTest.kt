/*
 * Runs two signed-in users end to end. send uploads a file through one user's SDK, sends a message
 * built from the draft's payload, and returns the other user's stored copy. That copy goes to
 * PelroNixMediaLoader, which fetches the bytes, and to PelroNixMediaPresentation, which shows
 * image, gallery and file pages in a dialog reached through page(). The view helpers walk only
 * visible views, so taps and text checks see what is on screen. errors collects every message a
 * presentation or loader callback reports, and the tests that expect success assert it stays
 * empty.
 */
package com.pelronix.uikit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixUploadedAttachment
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.await
import com.pelronix.sdk.direct
import com.pelronix.sdk.idle
import com.pelronix.sdk.signIn
import com.pelronix.sdk.uniqueId
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** What one user sends, the other loads and previews: image, gallery with video, save, file, upload progress. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaPreviewTest {
    /**
     * Built lazily, so each test instance sets up its activity when first used.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val errors = mutableListOf<String>()

    /**
     * A view that is not visible is skipped along with all its children, so hidden pages and
     * buttons never match.
     */
    private fun View.all(): List<View> = if (visibility != View.VISIBLE) emptyList()
        else if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

    private fun PelroNixMediaPresentation.page(): View = dialog!!.window!!.decorView

    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Taps the first visible text view whose text equals the argument, and throws if none does.
     */
    private fun View.tap(text: String) = all().filterIsInstance<TextView>().first { it.text == text }.performClick()

    /** A uploads the file and sends it to B as the chat does; B's copy of the message. A link given as expired makes B refresh it. */
    private fun send(a: SignedIn, b: SignedIn, file: File, draft: PelroNixMediaDraft, expired: Boolean = false): PelroNixMessage {
        // The last argument, a tag, is null here; the upload-progress test passes one.
        val uploaded = await<PelroNixUploadedAttachment> { a.sdk.attachments.upload(file, it, file.name, draft.mime, null) }
        // payload turns the upload result into the message body and the extra JSON stored with it.
        val (content, extra) = draft.payload(uploaded)
        // Only the url field changes; the rest of the body stays as payload built it.
        val body = JSONObject(content).apply { if (expired) put("url", getString("url") + "?expires=1") }
        val id = uniqueId("media")
        // Sent from a to b in their direct conversation, with the draft's type as the content
        // type.
        await<String> { a.sdk.messageManager.send(PelroNixMessage(direct(a, b), id, body.toString(), System.currentTimeMillis(), a.userId, b.userId, contentType = draft.type, extraJson = extra), it) }
        // Read back on b's side by the same id, so the tests work on what b received.
        return await<PelroNixMessage?> { b.sdk.messageManager.get(id, it) }!!
    }

    private fun png(width: Int, height: Int) = File(activity.cacheDir, "${uniqueId("photo")}.png").apply {
        // PNG ignores the quality value because it is lossless, so the file keeps its exact pixel
        // size.
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun receivedImageLoadsAfterRefreshingItsLinkAndOpensFullScreen() {
        val a = signIn("pic-a"); val b = signIn("pic-b")
        val photo = png(30, 20)
        val message = send(a, b, photo, PelroNixMediaDraft.inspect(photo, "image/png", true), expired = true)
        // The size the draft read sets the bubble: 30x20 px fits 75x50 dp.
        assertEquals(PelroNixMediaBubbleSize(75, 50), pelroNixMediaBubbleSize(message))
        val loader = PelroNixMediaLoader(activity, b.sdk)
        var asset: PelroNixImageAsset? = null
        // The callback gives an asset or a failure; a failure is recorded so that the wait below
        // also ends.
        loader.visual(message) { value, failure -> asset = value; failure?.let(errors::add) }
        idle { asset != null || errors.isNotEmpty() }
        // The decoded bitmap keeps the 30 by 20 size it was sent with.
        assertEquals(listOf(30, 20), (asset!!.drawable as BitmapDrawable).bitmap.let { listOf(it.width, it.height) })
        assertTrue(asset!!.memoryBytes > 0)

        val presentation = PelroNixMediaPresentation(activity, null) { errors += it }
        presentation.showImage(asset!!)
        idle { true }
        val page = presentation.page()
        // The full-screen view shows the very drawable the loader produced.
        assertTrue(page.all().filterIsInstance<PelroNixZoomImageView>().single().drawable === asset!!.drawable)
        page.all().single { it.contentDescription == "关闭媒体预览" }.performClick()
        // The close button ends the page.
        assertFalse(presentation.isPresentingPage)
        assertEquals(emptyList<String>(), errors)
        loader.close()
    }

    @Test
    fun galleryPlaysTheVideoPageSwipesToTheImageAndSavesTheVideo() {
        val a = signIn("gal-a"); val b = signIn("gal-b")
        val photo = png(16, 16)
        val clip = File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val image = send(a, b, photo, PelroNixMediaDraft.inspect(photo, "image/png", true))
        // A draft built by hand with a 3-second duration, since inspect is not used for the video.
        val video = send(a, b, clip, PelroNixMediaDraft("video", "video/mp4", duration = 3))
        val loader = PelroNixMediaLoader(activity, b.sdk)
        val presentation = PelroNixMediaPresentation(activity, null) { errors += it }
        // Opening on the video, the second item, starts the gallery at page 2 of 2.
        presentation.showGallery(listOf(image, video), video, loader)
        val page = presentation.page()
        val player = { page.all().filterIsInstance<VideoView>().singleOrNull()?.let { shadowOf(it).videoPath } }
        idle { player() != null }
        assertTrue("2 / 2" in page.texts())
        // The player's path points to a local file whose bytes match the sent clip.
        assertArrayEquals(clip.readBytes(), File(player()!!).readBytes())

        // Saving copies the page's file into the shared movies.
        val saved = ByteArrayOutputStream()
        // The first row inserted into the video store gets id 1, and whatever is written to it
        // lands in saved.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        page.all().single { it.contentDescription == "保存当前媒体到相册" }.performClick()
        idle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(clip.readBytes(), saved.toByteArray())
        // Exactly one row was inserted, carrying the video's mime type and its relative path under
        // shared movies.
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals(listOf("video/mp4", "Movies/PelroNix"), listOf(values.getAsString(MediaStore.MediaColumns.MIME_TYPE), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)))

        // Swiping back settles on the image, which shows, and the video page lets its file go.
        page.all().filterIsInstance<RecyclerView>().single().smoothScrollToPosition(0)
        // Waits until the counter reads 1 / 2 and an image page has a drawable set.
        idle { "1 / 2" in page.texts() && page.all().filterIsInstance<PelroNixZoomImageView>().any { it.drawable != null } }
        presentation.close()
        assertEquals(emptyList<String>(), errors)
        loader.close()
    }

    @Test
    fun fileDownloadsInItsPreviewAndOpensThroughTheFileProvider() {
        val a = signIn("doc-a"); val b = signIn("doc-b")
        val report = File(activity.cacheDir, "report.pdf").apply { writeBytes("%PDF-1.4 report".toByteArray()) }
        // Passing false to inspect makes the PDF a file, not media.
        val message = send(a, b, report, PelroNixMediaDraft.inspect(report, "application/pdf", false))
        val loader = PelroNixMediaLoader(activity, b.sdk)
        val presentation = PelroNixMediaPresentation(activity, null) { errors += it }
        presentation.showFile(message, loader, PelroNixTheme())
        val page = presentation.page()
        // The file page shows the type label and the file name before any download.
        assertTrue(page.texts().containsAll(listOf("PDF", "report.pdf")))
        page.tap("下载文件")
        // The open button appears only once the download has finished.
        idle { "打开文件" in page.texts() }
        page.tap("打开文件")
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", opened.action to opened.type)
        // The file is shared under the app's own provider authority, not as a raw file path.
        assertEquals("${activity.packageName}.pelronix.uikit.files", opened.data!!.authority)
        // Reading through that URI returns the bytes that were sent.
        assertArrayEquals(report.readBytes(), activity.contentResolver.openInputStream(opened.data!!)!!.readBytes())
        presentation.close()
        loader.close()
    }

    @Test
    fun uploadProgressShowsTheShareSentAsTheChatFeedsIt() {
        val a = signIn("up-a")
        val file = File(activity.cacheDir, "big.bin").apply { writeBytes(ByteArray(600_000)) }
        val view = PelroNixUploadProgressView(activity).also { activity.setContentView(it) }
        val shown = mutableListOf<String>()
        // A tag is passed this time; the other sends pass null.
        await<PelroNixUploadedAttachment> { a.sdk.attachments.upload(file, it, file.name, null, "tag-${a.userId}") }
        // Waits until a's event log has an uploadProgress event with sent equal to total.
        idle { a.heard("uploadProgress") { it.getLong("sent") == it.getLong("total") } }
        a.events.filter { it.name == "uploadProgress" }.map { JSONObject(it.json) }.forEach {
            // Each event's share, sent over total, is fed to the view as the chat would feed it.
            view.update(it.getLong("sent").toDouble() / it.getLong("total"))
            shown += view.contentDescription.toString()
        }
        assertEquals("上传中 100%", shown.last())
        // The stable sort leaves the list unchanged only if the shown percentages never go down
        // from one event to the next.
        assertEquals(shown.sortedBy { it.filter(Char::isDigit).toInt() }, shown)
        // A share above 1 is capped, so 1.7 shows as 100%.
        view.update(1.7)
        assertEquals("上传中 100%", view.contentDescription)
    }
}
