package com.pelronix.demo

import com.pelronix.stubs.server.BusinessRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DemoSignInTest : DemoTest() {
    @Test
    fun signsInWithPhoneAndSmsCodeThenShowsTheTabs() {
        val phone = phone()
        val activity = launch()
        activity.tap("同意用户协议和隐私政策")
        activity.shown<android.widget.EditText>()[0].setText(phone)
        activity.shown<android.widget.EditText>()[1].setText("000000")
        activity.tap("登录")
        settle { ShadowToast.getTextOfLatestToast() == "验证码错误或已过期" }
        activity.signIn(phone)
        val account = app.session.store.read(app.session.businessUrl, app.session.deviceCode, "android")
        assertEquals(phone, account?.loginAccount)
        assertNotNull(account?.imSession)
        assertTrue(account!!.session.userId.all(Char::isDigit))
        settle { app.session.sdk.mediaCacheNamespace.length == 64 }
        activity.tap("通讯录")
        activity.tap("我")
        assertNotNull(activity.find("我的收藏"))
        assertTrue(BusinessRoutes.inbox.containsKey(phone))
    }
}
