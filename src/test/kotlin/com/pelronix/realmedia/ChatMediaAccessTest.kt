package com.pelronix.realmedia

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.demo.DemoTest
import com.pelronix.demo.all
import com.pelronix.demo.clickable
import com.pelronix.demo.find
import com.pelronix.demo.settle
import com.pelronix.demo.shown
import com.pelronix.demo.tap
import com.pelronix.sdk.await
import com.pelronix.sdk.signIn
import com.pelronix.sdk.text
import com.pelronix.uikit.PelroNixChatView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The system picker's side: a document provider serving the files picked, with their names and sizes. */
internal class PickedDocuments : ContentProvider() {
    /**
     * Uri.encode turns slashes into %2F, so the whole path is one segment, and lastPathSegment
     * decodes it back to the file's path.
     */
    private fun file(uri: Uri) = File(uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Returns one row, the file's display name and size, whatever projection or selection is asked
     * for.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Picking from the demo's chat: the launcher's ChatMediaAccess starts the system picker and copies what comes back. */
class ChatMediaAccessTest : DemoTest() {
    @Test
    fun picksFilesAndMediaFromTheChatAndAsksForTheMicrophone() {
        val activity = signedIn()
        // Registers the provider under the authority picked, which matches the Uris that share
        // builds.
        Robolectric.setupContentProvider(PickedDocuments::class.java, "picked")
        val me = app.session.userId!!
        val peer = signIn("b")
        val conversation = listOf(me, peer.userId).sorted().let { "si_${it[0]}_${it[1]}" }
        await<String> { peer.sdk.messageManager.send(text(conversation, peer, me, "发个文件"), it) }
        settle { activity.find("发个文件") != null }
        // The peer's row is found by 昵称 plus the peer's id with its trailing digits removed, then
        // clicked through its clickable ancestor.
        activity.find("昵称" + peer.userId.trimEnd(Char::isDigit))!!.clickable()!!.performClick()
        settle { activity.shown<PelroNixChatView>().isNotEmpty() }
        // The test goes on only once the chat's first RecyclerView has reached alpha 1.
        settle { activity.shown<PelroNixChatView>().single().all().filterIsInstance<RecyclerView>().first().alpha == 1f }
        val shadow = shadowOf(activity)
        fun share(name: String, body: String) = File(activity.filesDir, name).apply { writeText(body) }
            .let { Uri.parse("content://picked/" + Uri.encode(it.path)) }
        // received tells whether the peer has heard an incoming message of that type whose JSON
        // content carries that file name.
        fun received(type: String, name: String) = peer.heard("incomingMessage") {
            it.optString("contentType") == type && JSONObject(it.optString("content")).optString("name") == name
        }

        activity.tap("选择图片、视频或文件")
        activity.tap("文件")
        val document = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.intent.action)
        // The launcher starts the document picker with request code 81, and asks for the
        // microphone with 82 below.
        assertEquals(81, document.requestCode)
        shadow.receiveResult(document.intent, Activity.RESULT_OK, Intent().setData(share("报告.txt", "acceptance")))
        settle { received("file", "报告.txt") }

        // Two items chosen at once in the system photo picker arrive as ClipData and are sent one after the other.
        activity.tap("选择图片、视频或文件")
        activity.tap("相册")
        val media = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, media.intent.action)
        // The photo picker is opened for at most 9 items.
        assertEquals(9, media.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // Two Uris travel in one ClipData: the first through newRawUri with an empty label, the
        // second added after it.
        val clips = ClipData.newRawUri("", share("a.bin", "one")).apply { addItem(ClipData.Item(share("b.bin", "two"))) }
        shadow.receiveResult(media.intent, Activity.RESULT_OK, Intent().apply { clipData = clips })
        settle { received("file", "a.bin") && received("file", "b.bin") }
        // Copies named chat_selection_ in the cache directory must all be gone once both files are
        // sent.
        assertTrue(activity.cacheDir.listFiles().orEmpty().none { it.name.startsWith("chat_selection_") })

        // The microphone: holding to talk asks through ChatMediaAccess, the launcher forwards the answer.
        activity.tap("录音")
        val hold = activity.find("按住 说话") as TextView
        // A down event starts the touch before the long click that asks for the microphone.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 900f, 0))
        hold.performLongClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.lastRequestedPermission.requestedPermissions.single())
        assertEquals(82, shadow.lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric does not call back on its own, so the test hands the result to the Activity
        // with code 82 and a grant.
        activity.onRequestPermissionsResult(82, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The button text changes to 松开 发送 only after the launcher passes on the granted
        // permission.
        settle { hold.text == "松开 发送" }
    }
}
