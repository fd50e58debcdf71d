package com.pelronix.demo

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.pelronix.sdk.PelroNixConfig
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixSession
import com.pelronix.sdk.await
import com.pelronix.stubs.server.BusinessRoutes
import com.pelronix.stubs.server.StubHttpServer
import com.pelronix.uikit.PelroNixFlutterSwitch
import com.pelronix.uikit.PelroNixSettingsStrings
import com.pelronix.uikit.PelroNixSettingsToggleView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The settings pages the demo opens from 我: privacy switches, login devices, language. */
class DemoSettingsPagesTest : DemoTest() {
    /**
     * Read again on each use, so it follows app.session if the session is replaced.
     */
    private val sdk get() = app.session.sdk
    /**
     * Reads one integer from the current IM preferences by blocking on the SDK's callback through
     * await.
     */
    private fun preference(key: String) = await<PelroNixRecord> { sdk.imPreferences.get(it) }.integer(key)
    private fun DemoActivity.switches() = shown<PelroNixSettingsToggleView>().single().all().filterIsInstance<PelroNixFlutterSwitch>().toList()
    /**
     * Each switch's checked state is read from the accessibility node it creates, in on-screen
     * order.
     */
    private fun DemoActivity.checked() = switches().map { it.createAccessibilityNodeInfo().isChecked }

    @Test
    fun privacySwitchesReadAndWriteTheImPreferences() {
        val activity = signedIn()
        // allowGroupAdd is set to 0 before the page opens, which is why the third switch starts
        // off in [true, true, false].
        await<String> { sdk.imPreferences.update(mapOf("allowGroupAdd" to 0), it) }
        activity.tap("我")
        activity.tap("隐私设置")
        activity.tap("添加我为好友")
        settle { activity.find("允许通过二维码添加") != null }
        assertEquals(listOf(true, true, false), activity.checked())
        activity.switches()[0].performClick()
        // Turning off the first switch must reach the server as allowQrAdd 0.
        settle { preference("allowQrAdd") == 0L }
        // With the SDK disconnected, clicking the second switch must leave it on: the expected
        // states are [false, true, false].
        await<String> { sdk.disconnect(it) }
        activity.switches()[1].performClick()
        settle { activity.checked() == listOf(false, true, false) }
    }

    @Test
    fun signsOneDeviceThenTheOthersOut() {
        val activity = signedIn()
        val me = app.session.userId!!
        val states = mutableListOf<String>()
        listOf("pad", "pc").forEach { code ->
            val other = PelroNixSdk(app, null) { if (it.name == "connectionState") states += JSONObject(it.json).optString("state") }
            // The device codes pad-<id> and pc-<id> make two separate devices for the same user.
            await<String> { other.initialize(PelroNixConfig(StubHttpServer.baseUrl, "ws://127.0.0.1:1/ws", "$code-$me"), it) }
            await<String> { other.connect(PelroNixSession(me, "token-$code", "$code-$me", null, null), it) }
        }
        activity.tap("我")
        activity.tap("账号与安全")
        activity.tap("登录设备")
        activity.tap("android，下线")
        // Once the tapped device is signed out, the button counts one other device.
        settle { activity.find("下线其他设备（1）") != null }
        // The current device's row reads 未知位置, then a date and time in yyyy-MM-dd HH:mm form, then
        // 当前设备.
        assertTrue(activity.shown<TextView>().any { it.text.matches(Regex("未知位置 · \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d · 当前设备")) })
        activity.tap("下线其他设备（1）")
        // The wait ends only when both extra SDKs have reported authenticationRequired, making two
        // entries.
        settle { activity.find("android，下线") == null && states.count { it == "authenticationRequired" } == 2 }
        settle { activity.find("android，当前设备") != null }
    }

    @Test
    fun languageIsChosenShownAndKept() {
        val activity = signedIn()
        activity.tap("我")
        activity.tap("语言设置，简体中文")
        // Item 2 in the language list is English, as the label checked next confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(2)
        settle { activity.find("语言设置，English") != null }
        assertEquals("en", app.getSharedPreferences("demo_preferences", 0).getString("language", null))
        // A fresh Activity has to read the choice back from demo_preferences.
        val again = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        again.tap("我")
        settle { again.find("语言设置，English") != null }
    }

    @Test
    fun changesThePhoneNumberOfTheStoredAccount() {
        val activity = signedIn()
        // Labels come from a default PelroNixSettingsStrings, so the test follows the text the
        // settings kit shows.
        val strings = PelroNixSettingsStrings()
        val number = phone()
        activity.tap("我")
        activity.tap("账号与安全")
        activity.tap(strings.phone)
        (activity.find(strings.phoneHint) as EditText).setText(number)
        activity.tap(strings.next)
        activity.tap(strings.getCode)
        settle { BusinessRoutes.inbox[number] != null }
        (activity.find(strings.codeHint) as EditText).setText(BusinessRoutes.inbox[number])
        activity.tap(strings.complete)
        settle { ShadowToast.getTextOfLatestToast() == "修改成功" }
        val session = app.session
        // The stored account's loginAccount must now be the new number.
        assertEquals(number, session.store.read(session.businessUrl, session.deviceCode, session.platform)!!.loginAccount)
        assertNotNull(activity.find("账号：$number"))
        // The account page comes back with the new number, and 修改密码 sends its code there.
        assertNotNull(activity.find("${strings.phone}，${number.replaceRange(3, 7, "****")}"))
        // The code sent earlier is removed, so the next wait passes only on a fresh code sent to
        // the new number.
        BusinessRoutes.inbox.remove(number)
        activity.tap("${strings.loginPassword}，${strings.modify}")
        activity.tap(strings.getCode)
        settle { BusinessRoutes.inbox[number] != null }
    }
}
