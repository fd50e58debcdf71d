/*
 * Checks the demo's rule functions with fixed inputs, plus a real DemoCredentialStore on
 * Robolectric's application. The rules turn friend-request errors into the text users see, turn a
 * profile action source into a number or null, and decide from an error code whether to sign in
 * again. The store test relies on the store's newest-first order, its cap of five and its expiry,
 * with the Android key store replaced by AndroidKeyStoreStandIn before the store is built.
 */
package com.pelronix.demo

import com.pelronix.sdk.PelroNixError
import com.pelronix.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the demo's jobs rest on: friend-request errors and sources, re-login codes, the account store's limits. */
@RunWith(RobolectricTestRunner::class)
class DemoRulesTest {
    /**
     * Builds a PelroNixError from a code, a message and an optional serverMessage, so each case
     * changes only the part the mapping reads.
     */
    private fun error(code: String, message: String = "", server: String? = null) = PelroNixError(code, message).apply { serverMessage = server }

    @Test
    fun friendRequestFailuresReadAsTheUserShouldSeeThem() {
        // With no error at all, there is no failure text.
        assertNull(demoFriendRequestFailure(2, null))
        assertEquals("已经是好友了", demoFriendRequestFailure(4, error("http_71001")))
        // Spaces around the server message are ignored: " 已是好友 " gives the same text as code
        // http_71001.
        assertEquals("已经是好友了", demoFriendRequestFailure(0, error("x", server = " 已是好友 ")))
        assertEquals("由于对方的设置，你无法添加对方为好友", demoFriendRequestFailure(2, error("71005")))
        assertEquals("对方禁止通过此方式添加好友", demoFriendRequestFailure(4, error("x", server = "对方禁止通过此方式添加好友")))
        // A message with server text "null" falls back to the retry text, while the next case
        // shows that a plain message is returned trimmed.
        assertEquals("好友申请发送失败，请稍后重试", demoFriendRequestFailure(1, error("x", "系统异常", "null")))
        assertEquals("网络超时", demoFriendRequestFailure(1, error("x", " 网络超时 ")))
    }

    @Test
    fun profileActionSourceNeedsACapabilityForKnownSources() {
        // With the second argument true, source 2 gives 0. With it false, a non-blank third
        // argument keeps 2, a blank one gives null for source 3, and source 7 gives 0 even with no
        // third argument.
        assertEquals(0, demoFriendProfileActionSource(2, true, null))
        assertEquals(2, demoFriendProfileActionSource(2, false, "capability"))
        assertNull(demoFriendProfileActionSource(3, false, " "))
        assertEquals(0, demoFriendProfileActionSource(7, false, null))
        // The query map trims its input: the blank third argument keeps source 3, " m " becomes
        // "m", friendId stays a String and source stays an Int.
        assertEquals(mapOf("friendId" to "7", "source" to 3, "cardClientMsgId" to "m"), demoFriendProfileQuery("7", 3, " ", " m "))
    }

    @Test
    fun onlySessionCodesAskToSignInAgain() {
        // Only these four codes ask for a new sign-in; an HTTP failure code and null do not.
        listOf("authentication_required", "session_revoked", "invalid_session", "invalid_session_binding").forEach { assertTrue(demoAccountNeedsLogin(it)) }
        assertFalse(demoAccountNeedsLogin("host_http_500"))
        assertFalse(demoAccountNeedsLogin(null))
        // The phone is trimmed of spaces, while a 10-digit value gives an empty string instead of
        // the input.
        assertEquals("13800000000", demoReauthenticationPhone(" 13800000000 "))
        assertEquals("", demoReauthenticationPhone("1380000000"))
    }

    @Test
    fun credentialStoreKeepsFiveUnexpiredAccountsNewestFirst() {
        AndroidKeyStoreStandIn.install()
        val store = DemoCredentialStore(RuntimeEnvironment.getApplication())
        // The phone, name and user id all come from id, so order and removal can be read from the
        // user ids alone.
        fun account(id: Int, expiresAt: Long) = DemoStoredBusinessAccount("1380000000$id", "用户$id", "", DemoStoredBusinessSession("$id", "token$id", expiresAt))
        val later = System.currentTimeMillis() + 60_000
        // An already expired session is refused, so write returns false and nothing is stored.
        assertFalse(store.write("http://b/", "d", "android", account(1, System.currentTimeMillis() - 1)))
        (1..6).forEach { assertTrue(store.write("http://b/", "d", "android", account(it, later))) }
        // Six writes leave five accounts, newest first, and account 1 is dropped.
        assertEquals(listOf("6", "5", "4", "3", "2"), store.accounts("http://b/", "d", "android").map { it.session.userId })
        // Account 7 expires after 300 ms. Writing it gives 7,6,5,4,3, which drops 2; after the 400
        // ms sleep 7 has expired, so read is null and 6,5,4,3 remain.
        assertTrue(store.write("http://b/", "d", "android", account(7, System.currentTimeMillis() + 300)))
        Thread.sleep(400)
        assertNull(store.read("http://b/", "d", "android"))
        assertEquals(listOf("6", "5", "4", "3"), store.accounts("http://b/", "d", "android").map { it.session.userId })
        // Accounts are kept per business URL, and another URL sees none of them.
        assertTrue(store.accounts("http://other/", "d", "android").isEmpty())
        // Once the store has been asked about another URL, the list for the first URL also reads
        // empty.
        assertTrue(store.accounts("http://b/", "d", "android").isEmpty())
    }
}
