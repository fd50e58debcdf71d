/*
 * Runs the demo app's chat flows on a signed-in DemoActivity against other users signed in during
 * the test. The flows covered are opening a chat and sending, the message banner, the contacts
 * badge, favorites, reporting, voice calls started from a chat or answered from a notification,
 * the location picker, and the pages above group info. Messages come in through send, which
 * derives the direct conversation id from both user ids. openChat then taps the peer's row and
 * returns the chat view once that message is in its adapter. Between steps, settle waits on a
 * condition so that delivery and view updates can land before anything is asserted.
 */
package com.pelronix.demo

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.call.PelroNixCallForegroundService
import com.pelronix.call.PelroNixCallMediaType
import com.pelronix.call.PelroNixCallParticipant
import com.pelronix.call.PelroNixCallStatus
import com.pelronix.call.caller
import com.pelronix.call.done
import com.pelronix.call.grantMedia
import com.pelronix.call.uikit.PelroNixCallHost
import com.pelronix.call.uikit.PelroNixCallRecordView
import com.pelronix.call.uikit.PelroNixCallView
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.await
import com.pelronix.sdk.signIn
import com.pelronix.sdk.text
import com.pelronix.uikit.PelroNixChatView
import com.pelronix.uikit.PelroNixFavoritesView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The chat jobs of the demo, between a user of the demo and a second user on the same stand-in core. */
class DemoChatTest : DemoTest() {
    /**
     * The value is read again on each access, so it is only valid after the test has signed in.
     */
    private val me get() = app.session.userId!!

    private fun send(from: SignedIn, body: String) {
        // Sorting the two ids lets either sender derive the same id: users b7 and a3 give
        // si_a3_b7.
        val conversation = listOf(me, from.userId).sorted().let { "si_${it[0]}_${it[1]}" }
        await<String> { from.sdk.messageManager.send(text(conversation, from, me, body), it) }
    }

    private fun DemoActivity.openChat(peer: SignedIn, body: String): PelroNixChatView {
        settle { find(body) != null }
        // The row label is 昵称 followed by the user id with its trailing digits trimmed, so the id
        // b42 is looked for as 昵称b.
        find("昵称" + peer.userId.trimEnd(Char::isDigit))!!.clickable()!!.performClick()
        settle { shown<PelroNixChatView>().isNotEmpty() }
        // Waiting for the body inside the chat ensures the message has loaded before the caller
        // uses the view.
        return shown<PelroNixChatView>().single().also { it.message(body) }
    }

    private fun PelroNixChatView.message(body: String): PelroNixMessage {
        val list = all().filterIsInstance<RecyclerView>().first()
        // The first RecyclerView holds the messages, and an item matches when the body appears
        // anywhere in its content string.
        settle { (list.adapter as PelroNixChatView.MessageAdapter).items.any { body in it.content } }
        return (list.adapter as PelroNixChatView.MessageAdapter).items.first { body in it.content }
    }

    @Test
    fun opensAChatFromTheListAndSends() {
        val activity = signedIn()
        val b = signIn("b")
        send(b, "你好")
        val chat = activity.openChat(b, "你好")
        chat.all().filterIsInstance<EditText>().first().setText("收到")
        activity.tap("发送")
        // The reply is confirmed on b's side as an incomingMessage event whose content JSON has
        // the text 收到.
        settle { b.heard("incomingMessage") { JSONObject(it.optString("content")).optString("text") == "收到" } }
    }

    @Test
    fun bannerShowsAMessageOutsideTheOpenChatAndOpensIt() {
        val activity = signedIn()
        val b = signIn("b")
        send(b, "晚上好")
        settle { activity.shown<DemoMessageBanner>().isNotEmpty() }
        val banner = activity.shown<DemoMessageBanner>().single()
        assertTrue(banner.all().any { it is TextView && it.text.toString() == "晚上好" })
        banner.all().first { it is TextView && it.text.toString() == "晚上好" }.clickable()!!.performClick()
        settle { activity.shown<PelroNixChatView>().isNotEmpty() }
        send(b, "还在吗")
        activity.shown<PelroNixChatView>().single().message("还在吗")
        // A message that arrives while its chat is open must not raise a banner.
        assertTrue(activity.shown<DemoMessageBanner>().isEmpty())
    }

    @Test
    fun contactsTabBadgeCountsFriendRequests() {
        val activity = signedIn()
        val b = signIn("b")
        await<String?> { b.sdk.contacts.requestFriend(me, "0", "", it) }
        // The badge is found as the text 1 after a single friend request from b.
        settle { activity.find("1") != null }
    }

    @Test
    fun collectsAMessageThenListsAndRemovesItInFavorites() {
        val activity = signedIn()
        val b = signIn("b")
        send(b, "收藏这条")
        val chat = activity.openChat(b, "收藏这条")
        // The collect hook is called straight with the loaded message, and success is shown by the
        // toast 收藏成功.
        chat.onCollectMessage!!(chat.message("收藏这条"))
        settle { ShadowToast.getTextOfLatestToast() == "收藏成功" }
        activity.onBackPressed()
        activity.tap("我")
        activity.tap("我的收藏")
        val favorites = activity.shown<PelroNixFavoritesView>().single()
        settle { favorites.all().any { it is TextView && it.text.toString() == "收藏这条" } }
        favorites.all().first { it is TextView && it.text.toString() == "收藏这条" }.clickable()!!.performLongClick()
        // A long press opens a confirmation dialog, and its positive button removes the favorite.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { favorites.all().none { it is TextView && it.text.toString() == "收藏这条" } }
    }

    @Test
    fun reportsAMessage() {
        val activity = signedIn()
        val b = signIn("b")
        send(b, "广告")
        val chat = activity.openChat(b, "广告")
        chat.onReportMessage!!(chat.message("广告"))
        activity.tap("下一步")
        // The first reason, 垃圾营销, shows its own description.
        assertTrue(activity.find("可能含有虚假营销、夸张宣传、售卖假冒商品等有关售卖及违规广告的内容。") != null)
        activity.tap("提交")
        settle { ShadowToast.getTextOfLatestToast() == "举报已提交" }
        // After submission the report page is closed, so 举报理由 can no longer be found.
        assertNull(activity.find("举报理由"))
    }

    @Test
    fun startsAVoiceCallToTheChatPeer() {
        val activity = signedIn()
        val b = caller("b")
        send(b.im, "打电话")
        val chat = activity.openChat(b.im, "打电话")
        grantMedia()
        // Starting the call through the chat hook must ring b, who then accepts it.
        chat.onStartCall!!(false)
        b.await(PelroNixCallStatus.incoming)
        assertEquals(null, done { b.call.accept(it) })
        settle { shadowOf(app).peekNextStartedService() != null }
        // The foreground service is started by hand from the recorded Intent before the demo
        // session is expected to connect.
        Robolectric.buildService(PelroNixCallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle { app.session.calls.state.status == PelroNixCallStatus.connected }
        assertTrue(activity.shown<PelroNixCallHost>().isNotEmpty())
        done { b.call.hangup(completion = it) }
        // After b hangs up, a call record row must be shown in the chat that is still open.
        settle { chat.all().any { it is PelroNixCallRecordView && it.isShown } }
    }

    @Test
    fun answeringFromTheNotificationAfterTheScreenClosedShowsTheCall() {
        launch()
        val screen = Robolectric.buildActivity(DemoActivity::class.java).setup()
        screen.get().signIn(phone())
        val b = caller("b")
        grantMedia()
        assertEquals(null, done { b.call.startCall(listOf(PelroNixCallParticipant(me, "我")), PelroNixCallMediaType.audio, completion = it) })
        settle { app.session.calls.state.status == PelroNixCallStatus.incoming }
        // The first screen is destroyed while the call is still ringing, so answering must build a
        // new DemoActivity from the accept intent.
        screen.pause().stop().destroy()
        val callId = JSONObject(app.session.calls.state.json).getString("callId")
        val ringing = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(callId, 1)
        // The accept intent comes from an action titled 接听 when one exists. Otherwise it comes
        // from the EXTRA_ANSWER_INTENT extra.
        val accept = ringing.actions?.firstOrNull { it.title == "接听" }?.actionIntent ?: ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        // The new screen finds the account online in this process: it does not connect again, which would end the call.
        val again = Robolectric.buildActivity(DemoActivity::class.java, shadowOf(accept).savedIntent).setup().get()
        settle { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(PelroNixCallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The new screen must both reach connected and show a PelroNixCallView.
        settle { app.session.calls.state.status == PelroNixCallStatus.connected && again.shown<PelroNixCallView>().isNotEmpty() }
        b.await(PelroNixCallStatus.connected)
        done { b.call.hangup(completion = it) }
    }

    @Test
    fun locationPickerStartsFromTheDevicesLocation() {
        val activity = signedIn()
        val b = signIn("b")
        send(b, "在哪")
        val chat = activity.openChat(b, "在哪")
        var fix: Triple<Double, Double, String>? = null
        chat.currentLocationProvider!!.requestLocation { latitude, longitude, address -> fix = Triple(latitude, longitude, address) }
        // The permission result is delivered as denied, and the provider answers with the
        // default-city message as its address.
        activity.onRequestPermissionsResult(72, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("定位权限未开启，已展示默认城市附近地点", fix?.third)
        fix = null
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        chat.currentLocationProvider!!.requestLocation { latitude, longitude, address -> fix = Triple(latitude, longitude, address) }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47 })
        settle { fix != null }
        // With the permission granted, the simulated GPS fix of 31.23 and 121.47 comes back
        // unchanged with an empty address.
        assertEquals(Triple(31.23, 121.47, ""), fix)
    }

    @Test
    fun pagesOfTheGroupInfoOpenAboveIt() {
        val activity = signedIn()
        val b = signIn("b")
        val group = await<PelroNixGroup> { b.sdk.groups.create(listOf(me), mapOf(me to me), it) }
        // B renames the group to 周末群, so the demo user can reach it by that name through the
        // contacts tabs.
        await<String> { b.sdk.groups.update(group.groupId, "周末群", null, null, null, it) }
        activity.tap("通讯录")
        activity.tap("我的群聊")
        activity.tap("我加入的群")
        activity.tap("周末群")
        activity.tap("聊天设置")
        // Reads the views of whichever dialog is newest, so it follows each page as it opens.
        fun page() = ShadowDialog.getLatestDialog().window!!.decorView.all()
        settle { page().any { it is TextView && it.text.toString() == "群二维码" && it.isShown } }
        val info = ShadowDialog.getLatestDialog()
        page().first { it is TextView && it.text.toString() == "群二维码" }.clickable()!!.performClick()
        assertTrue(page().any { it is ImageView && it.contentDescription == "群二维码" })
        page().first { it.contentDescription == "返回" }.performClick()
        // After going back from the QR code page, the info dialog is still showing, while the
        // newest dialog is a different one that is no longer showing.
        assertTrue(info.isShowing && ShadowDialog.getLatestDialog() !== info && !ShadowDialog.getLatestDialog().isShowing)
        // A member from 查看全部群成员 opens their profile above the dialogs too.
        fun info() = info.window!!.decorView.all().filter { it.isShown }
        info().first { it is TextView && it.text.toString() == "查看全部群成员" }.clickable()!!.performClick()
        // The test waits until the 查看全部群成员 entry has left the info dialog's shown views and the
        // member 昵称b is shown there.
        settle { info().none { it is TextView && it.text.toString() == "查看全部群成员" } && info().any { it is TextView && it.text.toString() == "昵称b" } }
        info().first { it is TextView && it.text.toString() == "昵称b" }.clickable()!!.performClick()
        // The member's profile opens as the newest dialog and shows 详细资料.
        settle { page().any { it is TextView && it.text.toString() == "详细资料" && it.isShown } }
    }
}
