/*
 * Covers the account lifecycle through DemoActivity: sign-in with a phone and SMS code, offline
 * restore of cached conversations, an expired session, switching accounts, logging out and
 * choosing a backend. Results are checked both on screen and in the credential store, read with
 * the session's business URL, device code and platform. relaunch acts as a new process start: it
 * disconnects the IM session and builds a fresh Activity over the same application and store.
 */
package com.pelronix.demo

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.pelronix.sdk.await
import com.pelronix.sdk.signIn
import com.pelronix.sdk.text
import com.pelronix.stubs.server.BusinessRoutes
import com.pelronix.uikit.PelroNixChatView
import com.pelronix.uikit.PelroNixConversationListView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Signing in, restoring, switching and leaving accounts through the launcher Activity. */
class DemoSignInTest : DemoTest() {
    private val session get() = app.session
    /**
     * Returns the stored record for the current session's URL, device and platform, or null when
     * there is none.
     */
    private fun stored() = session.store.read(session.businessUrl, session.deviceCode, session.platform)
    /** A start in a new process: the stored account is there, its IM session is not online. */
    private fun relaunch(): DemoActivity {
        await<String> { session.sdk.disconnect(it) }
        return Robolectric.buildActivity(DemoActivity::class.java).setup().get()
    }

    @Test
    fun signsInWithPhoneAndSmsCodeThenShowsTheTabs() {
        val phone = phone()
        val activity = launch()
        activity.shown<EditText>()[0].setText(phone)
        // A wrong code is entered first. With the agreement unticked this gives the agreement
        // toast, and once ticked the server refuses the code.
        activity.shown<EditText>()[1].setText("000000")
        activity.tap("登录")
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        activity.tap("同意用户协议和隐私政策")
        activity.tap("登录")
        settle { ShadowToast.getTextOfLatestToast() == "验证码错误或已过期" }
        activity.signIn(phone)
        val account = stored()!!
        assertEquals(phone, account.loginAccount)
        assertNotNull(account.imSession)
        // The business user id is made only of digits.
        assertTrue(account.session.userId.all(Char::isDigit))
        activity.tap("通讯录")
        activity.tap("我")
        assertNotNull(activity.find("我的收藏"))
        assertNull(activity.find("手机号登录"))
    }

    @Test
    fun restoresTheCachedConversationsOfflineThenGoesOnline() {
        signedIn()
        val me = session.userId!!
        val b = signIn("b")
        // A single-chat id is si_ followed by the two user ids in sorted order, so both sides
        // build the same id.
        val conversation = listOf(me, b.userId).sorted().let { "si_${it[0]}_${it[1]}" }
        await<String> { b.sdk.messageManager.send(text(conversation, b, me, "离线可见"), it) }
        // Waits until the snapshot stored with the account names b, so the relaunch has a cached
        // row to show before it goes online.
        settle { stored()?.conversationSnapshot?.contains(b.userId) == true }
        val again = relaunch()
        assertNotNull(again.find("昵称b"))
        settle { again.find("离线可见") != null }
        // The restore keeps the same user without signing in again.
        assertEquals(me, session.userId)
        // Once online the shown list is live: a new message updates its row, and the row opens the chat.
        val list = again.shown<PelroNixConversationListView>().single()
        await<String> { b.sdk.messageManager.send(text(conversation, b, me, "上线之后"), it) }
        settle { list.all().any { it is TextView && it.text.toString() == "上线之后" } }
        // The name's TextView does not take clicks itself, so clickable climbs to the row that
        // does.
        list.all().first { it is TextView && it.text.toString() == "昵称b" }.clickable()!!.performClick()
        settle { again.shown<PelroNixChatView>().isNotEmpty() }
    }

    @Test
    fun expiredSessionAsksToSignInAgainWithThePhoneFilledIn() {
        val phone = phone()
        signedIn(phone)
        val account = stored()!!
        // The business token is revoked by calling the server's logout endpoint directly, outside
        // the app.
        val logout = URL(session.businessUrl + "auth/logout").openConnection() as HttpURLConnection
        logout.requestMethod = "POST"
        logout.setRequestProperty("Authorization", "Bearer " + account.session.accessToken)
        assertEquals(200, logout.responseCode)
        // With imSession removed, the relaunch has only the revoked business session, so it ends
        // on the sign-in page with the phone filled in.
        session.store.write(session.businessUrl, session.deviceCode, session.platform, account.copy(imSession = null))
        val again = relaunch()
        settle { again.find("手机号登录") != null }
        assertEquals(phone, again.shown<EditText>()[0].text.toString())
    }

    @Test
    fun switchesBetweenTwoSignedInAccounts() {
        val first = phone()
        val activity = signedIn(first)
        val firstId = session.userId
        activity.tap("我")
        activity.tap("切换账号")
        activity.tap("添加账号")
        activity.signIn(phone())
        assertNotEquals(firstId, session.userId)
        activity.tap("我")
        activity.tap("切换账号")
        // Stored accounts are listed as 用户 followed by the last four digits of their phone.
        activity.tap("用户" + first.takeLast(4))
        settle { session.userId == firstId && ShadowToast.getTextOfLatestToast() == "已切换账号" }
        // Both accounts stay stored after the switch.
        assertEquals(2, session.store.accounts(session.businessUrl, session.deviceCode, session.platform).size)
    }

    @Test
    fun logsOutToTheSignInPage() {
        val phone = phone()
        val activity = signedIn(phone)
        activity.tap("我")
        activity.tap("退出登录")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { activity.find("手机号登录") != null }
        assertEquals(phone, activity.shown<EditText>()[0].text.toString())
        // Logging out removes the stored record, but the phone stays in the field.
        assertNull(stored())
    }

    @Test
    fun backendIsChosenOnTheSignInPageUntilTheSessionStarts() {
        // rust is refused before launch, and at the end java is refused once a session has
        // started.
        assertThrows(IllegalArgumentException::class.java) { app.selectBackend("rust") }
        val activity = launch()
        val phone = phone()
        activity.shown<EditText>()[0].setText(phone)
        activity.tap("同意用户协议和隐私政策")
        activity.tap("服务端 Go")
        assertEquals("已选择 Go 服务端", ShadowToast.getTextOfLatestToast())
        // Choosing a backend keeps both the typed phone and the agreement tick.
        assertEquals(phone, activity.shown<EditText>()[0].text.toString())
        assertTrue(activity.shown<DemoAuthCheckView>().single().isChecked)
        activity.signIn(phone)
        // After choosing Go, the business URL ends in /go/.
        assertTrue(session.businessUrl.endsWith("/go/"))
        assertNotNull(stored())
        relaunch().also { settle { it.find("我") != null } }
        assertThrows(IllegalArgumentException::class.java) { app.selectBackend("java") }
    }
}
