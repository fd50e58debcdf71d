/*
 * Checks PelroNixFavoritesView, a list fed by setItems and filtered by tab and search text. It
 * also checks the two previewers for favourite messages: the media one shows a dialog and the
 * voice one plays through MediaPlayer. Both tests find views by their visible text and poll with
 * idle until posted work has run.
 */
package com.pelronix.uikit

import android.app.Application
import android.widget.EditText
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.signIn
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The favourites list a host fills, and its image and voice previewers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavoritesViewTest : RichMessageViewsHost() {
    @Test
    fun tabsAndSearchFilterTheItems() {
        val view = PelroNixFavoritesView(activity, theme)
        activity.setContentView(view)
        var tapped: PelroNixFavoriteItem? = null
        var retried = false
        view.onItemTap = { tapped = it }
        view.onRetry = { retried = true }
        view.setItems(listOf(
            PelroNixFavoriteItem("1", "会议纪要", "来自 Alice"),
            PelroNixFavoriteItem("2", "周报", "来自 Bob"),
            PelroNixFavoriteItem("3", "设计稿.pdf", "2.00 MB", type = 2),
        ))
        // Rows appear only after posted work runs, so the test polls. The opening tab lists the
        // two plain items and hides the type 2 file.
        idle { view.texts().contains("会议纪要") }
        assertTrue(view.texts().contains("周报") && !view.texts().contains("设计稿.pdf"))
        // The type 2 item is listed only under 文件, and 链接 has nothing here, so it shows the empty
        // text.
        view.tap("文件")
        idle { view.texts().contains("设计稿.pdf") && !view.texts().contains("周报") }
        view.tap("链接")
        idle { view.texts().contains("暂无收藏") }
        view.tap("文字")
        // single() requires exactly one search field. Typing BOB still matches the subtitle 来自
        // Bob, so case is ignored, and 会议纪要 is hidden.
        view.walk().filterIsInstance<EditText>().single().setText("BOB")
        idle { view.texts().contains("周报") && !view.texts().contains("会议纪要") }
        view.tap("周报")
        assertEquals("2", tapped?.id)

        // setError shows a row that wraps the message in a retry prompt, and tapping that row runs
        // onRetry.
        view.setError("网络不可用")
        view.tap("加载失败：网络不可用\n点此重试")
        assertTrue(retried)
    }

    @Test
    fun previewersOpenTheGalleryAndPlayVoice() {
        val sdk = signIn("fav").sdk
        // The bytes do not matter; the previewers only need a real file at localPath.
        val file = File(activity.cacheDir, "favorite.bin").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        fun favorite(id: String, type: String, body: JSONObject) = PelroNixMessage("favorite_x", id, body.toString(), 1, contentType = type, status = "sent")
        val image = favorite("img-1", "img", JSONObject().put("localPath", file.path))
        val voice = favorite("voice-1", "voice", JSONObject().put("localPath", file.path).put("duration", 3))

        val media = PelroNixFavoriteMediaPreviewer(activity, sdk)
        var error: String? = null
        // A body without localPath is reported through the error callback and opens no dialog.
        media.open(listOf(image), favorite("img-2", "img", JSONObject())) { error = it }
        assertEquals("媒体地址无效或尚未上传", error)
        media.open(listOf(image), image) { error = it }
        idle { ShadowDialog.getLatestDialog()?.isShowing == true }
        media.close()

        // Robolectric's MediaPlayer prepares only registered sources, so this registers the file
        // with a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val states = mutableListOf<Pair<String?, Boolean>>()
        val player = PelroNixFavoriteVoicePreviewer(activity, sdk)
        player.onPlaybackStateChanged = { id, playing, _ -> states += id to playing }
        player.toggle(voice)
        // Starting playback is asynchronous, but a second toggle on the same message reports the
        // stop straight away.
        idle { states.lastOrNull() == ("voice-1" to true) }
        player.toggle(voice)
        assertEquals("voice-1" to false, states.last())
        // A non-voice message is refused through the error callback.
        player.toggle(image) { error = it }
        assertEquals("该语音无法播放", error)
        player.close()
        assertFalse(states.last().second)
    }
}
