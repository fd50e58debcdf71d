/*
 * Shows each settings page in the host activity and drives it as a user would, collecting every
 * host hook call into a list and comparing the list at the end, so both which hooks fire and their
 * order are checked. Some tests set hooks after construction and then call render, because
 * optional rows appear only once their hook is set. In the credential flows the test moves between
 * steps itself with advanceTo, as a host would after its hook succeeds.
 */
package com.pelronix.uikit

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The settings pages as a host shows them: their host hooks fire with the values the user gave. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsViewsTest : SettingsViewsHost() {
    /**
     * A default instance supplies the labels the pages display, so lookups match the pages' own
     * texts.
     */
    private val strings = PelroNixSettingsStrings()

    @Test
    fun accountSecurityRowsCallTheirHooksAndOptionalRowsNeedOne() {
        val bare = show(PelroNixAccountSecurityView(activity, "pelro01", "138****0000"))
        // With no hooks set, the login-devices and deactivate rows are not shown at all.
        assertNull(bare.textOrNull(strings.loginDevices))
        assertNull(bare.textOrNull(strings.deactivate))
        // The read-only account row names itself as label plus value, joined by a full-width
        // comma, and takes no clicks.
        assertEquals(strings.account + "，pelro01", bare.rowOf(strings.account).contentDescription)
        assertFalse(bare.rowOf(strings.account).isClickable)

        val calls = mutableListOf<String>()
        val view = PelroNixAccountSecurityView(activity, "pelro01", "138****0000")
        view.onChangePhone = { calls += "phone" }
        view.onChangePassword = { calls += "password" }
        view.onOpenLoginDevices = { calls += "devices" }
        view.onDeactivate = { calls += "deactivate" }
        // render runs after the hooks are set so the optional rows are built.
        view.render()
        show(view)
        listOf(strings.phone, strings.loginPassword, strings.loginDevices, strings.deactivate).forEach { view.tap(it) }
        assertEquals(listOf("phone", "password", "devices", "deactivate"), calls)
    }

    @Test
    fun passwordChangeWalksPhoneCodeAndPasswordSteps() {
        val calls = mutableListOf<List<String>>()
        // The page starts on the phone step with the number already filled in.
        val view = show(PelroNixCredentialSettingsView(activity, PelroNixCredentialKind.PASSWORD, "13800000000"))
        view.onPhoneReady = { calls += listOf("phone", it) }
        view.onRequestCode = { phone, scene -> calls += listOf("code?", phone, scene) }
        view.onCodeReady = { phone, code -> calls += listOf("code", phone, code) }
        view.onSubmit = { phone, code, password -> calls += listOf("submit", phone, code, password) }
        view.tap(strings.next)
        // Tapping next only fires onPhoneReady. The test moves to the code step itself.
        view.advanceTo(1)
        // Requesting a code passes the phone and the scene password_change to onRequestCode.
        view.described(strings.getCode).performClick()
        view.startCodeCountdown()
        val request = view.described(strings.getCode) as TextView
        // The countdown starts at 60 seconds and disables the button.
        assertEquals("60${strings.secondsSuffix}", request.text.toString())
        assertFalse(request.isEnabled)
        // After 61 simulated seconds the label and the enabled state come back.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        assertEquals(strings.getCode, request.text.toString())
        assertTrue(request.isEnabled)
        // Next with an empty code shows a toast and fires no hook.
        view.tap(strings.next)
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast())
        // Surrounding spaces are trimmed from the code, so onCodeReady gets 123456.
        view.input(strings.codeHint).setText(" 123456 ")
        view.tap(strings.next)
        view.advanceTo(2)
        // The password keeps its inner space in onSubmit.
        view.input(strings.passwordHint).setText("s3cret pw")
        view.tap(strings.complete)
        assertEquals(
            listOf(
                listOf("phone", "13800000000"),
                listOf("code?", "13800000000", "password_change"),
                listOf("code", "13800000000", "123456"),
                listOf("submit", "13800000000", "123456", "s3cret pw"),
            ),
            calls,
        )
        // From the password step, back goes to the code step and then to the phone step. On the
        // first step it returns false.
        assertTrue(view.moveBack())
        assertTrue(view.moveBack())
        assertFalse(view.moveBack())
    }

    @Test
    fun phoneChangeEndsAtTheCodeStep() {
        val calls = mutableListOf<List<String>>()
        // Without a phone, next on the first step only shows a toast.
        val view = show(PelroNixCredentialSettingsView(activity, PelroNixCredentialKind.PHONE))
        view.onRequestCode = { phone, scene -> calls += listOf(phone, scene) }
        view.onSubmit = { phone, code, password -> calls += listOf(phone, code, password) }
        view.tap(strings.next)
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        view.input(strings.phoneHint).setText("13900000000")
        // This hook advances the page, as a host would once the phone is accepted.
        view.onPhoneReady = { view.advanceTo(1) }
        view.tap(strings.next)
        view.described(strings.getCode).performClick()
        view.input(strings.codeHint).setText("654321")
        // For a phone change the code step ends the flow with complete. onSubmit then gets an
        // empty password, and the scene is tel_change.
        view.tap(strings.complete)
        assertEquals(listOf(listOf("13900000000", "tel_change"), listOf("13900000000", "654321", "")), calls)
    }

    @Test
    fun darkModeSwitchesReportAndChoosingDarkStopsFollowingTheSystem() {
        val calls = mutableListOf<String>()
        // Dark mode is passed as true, but while following the system the dark switch shows off
        // and is disabled.
        val view = show(PelroNixDarkModeSettingsView(activity, followSystem = true, darkMode = true))
        view.onFollowSystemChanged = { calls += "follow=$it" }
        view.onDarkModeChanged = { calls += "dark=$it" }
        var (follow, dark) = view.switches()
        assertTrue(follow.checked())
        assertFalse(dark.checked())
        assertFalse(dark.isEnabled)
        // This click on the disabled switch records no call, as the final list shows.
        dark.performClick()
        follow.performClick()
        // The switches are looked up again so the checks read the views now on screen.
        view.switches().let { follow = it[0]; dark = it[1] }
        assertTrue(dark.isEnabled)
        // Turning follow-system off re-enables the dark switch with the dark value given at
        // construction.
        assertTrue("the remembered dark choice returns", dark.checked())
        dark.performClick()
        view.switches().let { follow = it[0]; dark = it[1] }
        // Turning dark off leaves follow-system off, so the page no longer follows the system.
        assertFalse(follow.checked())
        assertFalse(dark.checked())
        assertEquals(listOf("follow=false", "dark=false"), calls)
    }

    @Test
    fun deactivatePassesThePasswordAsTyped() {
        var password: String? = null
        val view = show(PelroNixDeactivateSettingsView(activity))
        view.onDeactivate = { password = it }
        view.input(strings.passwordConfirmation).setText(" pw ")
        view.button(strings.deactivate).performClick()
        // Unlike the verification code, the deactivation password is passed untrimmed.
        assertEquals(" pw ", password)
    }

    @Test
    fun feedbackSubmitsTextContactAndTheHostsImages() {
        val calls = mutableListOf<String>()
        var submitted: Triple<String, String, List<PelroNixFeedbackImage>>? = null
        val view = show(PelroNixFeedbackSettingsView(activity))
        view.onAddImage = { calls += "add" }
        view.onRemoveImage = { calls += "remove $it" }
        view.onSubmit = { text, contact, images -> submitted = Triple(text, contact, images) }
        // The add tile's text is a plus sign and the label on two lines. Tapping it only fires
        // onAddImage.
        view.tap("+\n${strings.addImage}")
        val images = List(5) { PelroNixFeedbackImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "u$it") }
        // Five images are given, but only four are kept; with four present the add tile
        // disappears.
        view.setImages(images)
        assertNull("four images hide the add tile", view.textOrNull("+\n${strings.addImage}"))
        view.input(strings.feedbackHint).setText("闪退了")
        // The counter shows typed characters out of 500, here 3.
        assertNotNull(view.textOrNull("3/500"))
        view.input(strings.contactHint).setText("a".repeat(20))
        // The delete control is labelled from one; image 2 reports 1 to onRemoveImage.
        view.described("删除图片 2").performClick()
        // A re-render keeps the text already typed.
        view.render()
        assertEquals("闪退了", view.input(strings.feedbackHint).text.toString())
        view.button(strings.submit).performClick()
        assertEquals(listOf("add", "remove 1"), calls)
        // The submitted images are the first four the host set. Deleting only told the host, and
        // the host never set a new list.
        assertEquals(Triple("闪退了", "a".repeat(20), images.take(4)), submitted)
    }

    @Test
    fun loginDevicesRevokeOthersRetryAndKeepTheCurrentDevice() {
        val calls = mutableListOf<String>()
        val view = show(PelroNixLoginDevicesSettingsView(activity))
        view.onRevoke = { calls += "revoke ${it.deviceCode}" }
        view.onRevokeOthers = { calls += "others" }
        view.onRetry = { calls += "retry" }
        // The page moves through loading, error with a retry row, and loaded devices.
        view.setLoading(true)
        assertNotNull(view.textOrNull("加载中…"))
        view.setError("网络错误")
        view.tap("重试")
        val here = PelroNixLoginDevice("d1", "Pixel", "上海", "今天", isCurrent = true)
        val there = PelroNixLoginDevice("d2", "iPad")
        view.setDevices(listOf(here, there))
        view.setError("late error")
        // Once devices are loaded, a later error is not shown over them.
        assertNull("an error keeps loaded devices on screen", view.textOrNull("late error"))
        // The current device's row cannot be clicked, so it cannot be revoked.
        assertFalse(view.rowOf("Pixel").isClickable)
        view.tap("iPad")
        // The revoke-others row counts the devices other than the current one, here 1.
        view.tap("下线其他设备（1）")
        assertEquals(listOf("retry", "revoke d2", "others"), calls)
    }

    @Test
    fun privacySwitchAccountAndToggleHooksFire() {
        val calls = mutableListOf<String>()
        val privacy = show(PelroNixPrivacySettingsView(activity))
        privacy.onOpenSearchable = { calls += "searchable" }
        privacy.onOpenAddMe = { calls += "addMe" }
        privacy.onOpenBlockList = { calls += "blockList" }
        privacy.render()
        listOf(strings.searchable, strings.addMe, strings.blockList).forEach { privacy.tap(it) }

        val current = PelroNixSettingsAccount("1", "Alice", "alice", isCurrent = true)
        val other = PelroNixSettingsAccount("2", "Bob", "bob")
        val accounts = show(PelroNixSwitchAccountSettingsView(activity, listOf(current)))
        accounts.onSelect = { calls += "select ${it.id}" }
        accounts.onAddAccount = { calls += "add" }
        accounts.setAccounts(listOf(current, other))
        // The current account's row describes itself as its name plus a current-account label.
        assertEquals("Alice，当前账号", accounts.rowOf("Alice").contentDescription)
        accounts.tap("Bob")
        accounts.tap("添加账号")

        val toggles = show(PelroNixSettingsToggleView(activity, "消息", listOf(PelroNixSettingsToggleItem("sound", "声音", false), PelroNixSettingsToggleItem("vibrate", "振动", true))))
        toggles.onChanged = { key, value -> calls += "$key=$value" }
        // Each click flips a switch and reports its key with the new value. A later render keeps
        // the flipped state.
        toggles.switches()[0].performClick()
        toggles.switches()[1].performClick()
        toggles.render()
        assertTrue(toggles.switches()[0].checked())
        assertEquals(listOf("searchable", "addMe", "blockList", "select 2", "add", "sound=true", "vibrate=false"), calls)
    }
}
