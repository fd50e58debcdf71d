/*
 * Shows the profile editor and the QR card in a Robolectric activity for a user signed in on the
 * SDK's test core, taps what a user would tap, and checks which host hooks fire and in what order.
 * The editor's nickname hook writes a new nickname through the SDK and then passes a fresh profile
 * to setProfile, so the test also shows that setProfile redraws what the editor shows.
 */
package com.pelronix.uikit

import android.app.Application
import android.graphics.Bitmap
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.await
import com.pelronix.sdk.signIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** My profile editor and my QR card as a host shows them for a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h2000dp")
class ProfileViewsTest : SettingsViewsHost() {
    /**
     * Blocks on profile.get through await, then builds a PelroNixUser from the returned record's
     * json with fromContactJson.
     */
    private fun me(user: SignedIn) = PelroNixUser.fromContactJson(await<PelroNixRecord> { user.sdk.profile.get(it) }.json)

    @Test
    fun profileEditRowsReachTheHostWhichSavesAndShowsTheNewProfile() {
        val a = signIn("a")
        val calls = mutableListOf<String>()
        val edit = show(PelroNixProfileEditView(activity, a.sdk, a.userId, PelroNixEditableProfile(me(a), "pelro_a", gender = "女")))
        edit.onEditAvatar = { calls += "avatar" }
        edit.onEditGender = { calls += "gender" }
        edit.onEditBirthday = { calls += "birthday" }
        edit.onEditSignature = { calls += "signature" }
        // Unlike the other hooks, this one records nothing: it saves the nickname through the SDK
        // and hands the editor the refreshed profile.
        edit.onEditNickname = {
            await<String> { a.sdk.profile.update(JSONObject().put("nickname", "新昵称"), it) }
            edit.setProfile(PelroNixEditableProfile(me(a), "pelro_a", gender = "女"))
        }
        edit.onSave = { calls += "save" }
        assertNotNull(edit.textOrNull("签名将展示在你的个人资料页。"))
        // The account row has no hook set here, so tapping it adds nothing to calls.
        listOf("昵称", "性别", "出生日期", "个性签名", "账号").forEach { edit.tap(it) }
        // The avatar control is found by its content description, not by a visible text.
        edit.described("修改头像").performClick()
        // The navigation action is what fires onSave, which is why "save" comes last.
        edit.navigationAction.performClick()
        assertNotNull(edit.textOrNull("新昵称"))
        // Nickname is missing because its hook updates instead of recording, and the account tap
        // records nothing. That leaves the remaining rows in tap order, then avatar, then save.
        assertEquals(listOf("gender", "birthday", "signature", "avatar", "save"), calls)
    }

    @Test
    fun qrCardShowsTheUserAndDrawsToABitmap() {
        val a = signIn("a")
        val calls = mutableListOf<String>()
        // Any bitmap serves as the code image, because the test only checks that the card can be
        // drawn.
        val code = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        val card = show(PelroNixMyQrCodeView(activity, a.sdk, a.userId, me(a), "pelro_a", code))
        card.onScan = { calls += "scan" }
        card.onSave = { calls += "save" }
        assertNotNull(card.textOrNull("昵称a"))
        assertNotNull(card.textOrNull("账号：pelro_a"))
        card.tap("扫一扫")
        card.tap("保存")
        // The whole card, with the given code image, is drawn into a new bitmap, and only its size
        // is checked.
        val drawn = card.renderCardBitmap()
        assertTrue(drawn.width > 1 && drawn.height > 1)
        assertEquals(listOf("scan", "save"), calls)
    }
}
