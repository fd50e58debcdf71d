/*
 * Checks the plain rules under the kit's screens without showing any view. These cover how
 * PelroNixFeaturePolicy turns feature names, grouped keys, host facts, read-only mode and host
 * integration into a decision with a reason code, and how PelroNixTheme adds a host resolver on
 * top of that policy. The file also covers message and notification previews, the conversation
 * list title and popup anchor clamping.
 */
package com.pelronix.uikit

import android.app.Application
import com.pelronix.sdk.PelroNixMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the kit's screens rest on: feature policy and host integration, previews, list titles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeRulesTest {
    @Test
    fun featurePolicyResolvesAliasesFactsAndReadOnly() {
        // The override, visibility and capability maps are keyed by group names such as media or
        // camera, not by feature names.
        val policy = PelroNixFeaturePolicy(
            overrides = mapOf("media" to false),
            visibility = mapOf("camera" to true),
            capabilities = mapOf(
                "camera" to PelroNixFeatureFacts(platformSupported = false),
                "favorite" to PelroNixFeatureFacts(eligible = false),
                "pin" to PelroNixFeatureFacts(permissionGranted = false),
            ),
        )
        // sendImage falls under the media override, so both flags are false with user_disabled.
        assertEquals(PelroNixFeatureDecision(false, false, "user_disabled"), policy.resolve("sendImage"))
        // capturePhoto falls under camera. It is unsupported, yet the visibility map keeps its
        // second flag true.
        assertEquals(PelroNixFeatureDecision(false, true, "platform_unsupported"), policy.resolve("capturePhoto"))
        // An ineligible business fact hides the feature, while a denied permission below leaves it
        // visible.
        assertEquals(PelroNixFeatureDecision(false, false, "business_ineligible"), policy.resolve("favorites"))
        assertEquals(PelroNixFeatureDecision(false, true, "permission_denied"), policy.resolve("pinManage"))
        // A map passed to resolve overrides that feature for this one call.
        assertEquals("user_disabled", PelroNixFeaturePolicy().resolve("sendFile", mapOf("sendFile" to false)).reasonCode)
        assertEquals("read_only", policy.copy(readOnly = true).resolve("sendText").reasonCode)
        // Read-only mode blocks sending, but showSearch stays enabled and visible.
        assertEquals(PelroNixFeatureDecision(true, true), policy.copy(readOnly = true).resolve("showSearch"))
    }

    @Test
    fun hostIntegrationGatesRequiredFeaturesOnProvidersAndVersions() {
        val installed = mutableSetOf("file.picker")
        // The installed set is read through a function, so later changes to it are seen. mystery
        // names no known feature.
        val policy = PelroNixFeaturePolicy().apply { hostIntegration = PelroNixHostIntegration({ installed }, listOf("sendFile", "voiceCall", "mystery")) }
        assertEquals("available", policy.resolve("sendFile").reasonCode)
        assertEquals("not_installed", policy.resolve("voiceCall").reasonCode)
        // Only missing dependencies are listed: voiceCall's three call providers, and mystery
        // under its own name. file.picker is installed, so it is absent.
        assertEquals(listOf("call.client", "call.host", "call.permission", "mystery"), policy.hostIntegration!!.inspect().map { it.dependency })
        installed += listOf("call.client", "call.host", "call.permission")
        assertEquals("available", policy.resolve("voiceCall").reasonCode)
        // A version that differs from the expected one, and an expected native fingerprint with
        // none given, are both reported.
        val stale = PelroNixHostIntegration({ installed }, listOf("sendFile"), versions = mapOf("im" to "1"), expectedVersions = mapOf("im" to "2"), expectedNativeFingerprint = "f")
        assertEquals(listOf("version_mismatch", "native_fingerprint_missing"), stale.inspect().map { it.code })
        // With those problems a required feature counts as not installed, while a feature not
        // listed as required still does.
        assertFalse(stale.installed("sendFile"))
        assertTrue(stale.installed("showSearch"))
    }

    @Test
    fun themeAvailabilityAsksTheHostResolverPerAliasAfterThePolicy() {
        val asked = mutableListOf<String>()
        // The resolver is asked for group aliases such as media or call, not for feature names.
        val theme = PelroNixTheme(features = mapOf("sendFile" to false), featureAvailabilityResolver = {
            asked += it
            when (it) {
                "media" -> error("resolver down")
                "call" -> PelroNixFeatureAvailability(false, "permission_denied")
                else -> null
            }
        })
        // The resolver throws for media, and sendVideo then resolves as business_ineligible.
        assertEquals(PelroNixFeatureAvailability(false, "business_ineligible"), theme.availability("sendVideo"))
        assertFalse(theme.featureEnabled("voiceCall"))
        // A permission_denied answer disables voiceCall but keeps it visible.
        assertTrue(theme.featureVisible("voiceCall"))
        assertFalse(theme.featureVisible("sendFile"))
        assertTrue(theme.featureEnabled("showSearch"))
        assertEquals(PelroNixFeatureAvailability(false, "user_disabled"), theme.availability("sendFile"))
        // A feature the theme's own map disables is decided before the resolver, which is never
        // asked.
        assertFalse("sendFile" in asked)
    }

    @Test
    fun previewsNameMediaCallsGroupOperationsAndHostTypes() {
        assertEquals("[图片]", conversationPreview("img", "{}", false, "me"))
        // An unknown type gets a generic preview here, while a message's own preview appends the
        // type.
        assertEquals("[暂不支持的消息]", conversationPreview("x.foo", "{}", false, "me"))
        assertEquals("[暂不支持的消息：x.foo]", PelroNixMessage("si_a_b", "1", "{}", 1, contentType = "x.foo").preview())
        assertEquals("[消息已撤回]", PelroNixMessage("si_a_b", "2", "{}", 1, status = "revoked").preview())
        assertEquals("[视频通话]", conversationPreview("call", """{"mediaType":"video"}""", false, "me"))
        // With the third argument true, a call preview drops the media type.
        assertEquals("[音视频通话]", conversationPreview("call", """{"mediaType":"video"}""", true, "me"))
        val kick = JSONObject().put("type", 6).put("oprUserUid", "me").put("oprUserNickname", "群主")
            .put("targetMembers", JSONArray().put(JSONObject().put("userId", "u2").put("nickname", "张三")))
        // The operator is the viewer, so the kick reads from the operator's side. Below, the
        // removed member reads it from the other side.
        assertEquals("您已将\"张三\"移出群聊", conversationPreview("ntf.group", JSONObject().put("data", kick.toString()).toString(), true, "me"))
        assertEquals("您已被群主移出群聊", conversationPreview("txt", kick.toString(), true, "u2"))
        // A group notice's notification preview is its text.
        assertEquals("今晚聚餐", PelroNixMessage("g_1", "3", """{"text":"今晚聚餐"}""", 1, contentType = "ntf.group").notificationPreview())
        val theme = PelroNixTheme(messagePreview = { type, _ -> when (type) { "x.poll.card" -> "[投票]"; "x.other" -> error("no preview"); else -> "宿主" } })
        assertEquals("[投票]", theme.preview("x.poll.card", null) { "?" })
        // When the host preview throws, the given fallback is used.
        assertEquals("兜底", theme.preview("x.other", null) { "兜底" })
        // For the built-in img type the result is the fallback, not the host's catch-all answer.
        assertEquals("[图片]", theme.preview("img", null) { "[图片]" })
    }

    @Test
    fun listTitleFollowsConnectionAndMenuAnchorStaysInside() {
        // Reconnecting wins over a running sync. A connected, running sync shows the receiving
        // title, an idle one shows the plain title, and disconnected wins over running.
        assertEquals("连接中...", pelroNixConversationNavigationTitle("reconnecting", "running"))
        assertEquals("收取中...", pelroNixConversationNavigationTitle("connected", "running"))
        assertEquals("消息", pelroNixConversationNavigationTitle("connected", "idle"))
        assertEquals("未连接", pelroNixConversationNavigationTitle("disconnected", "running"))
        // The offset is clamped so the menu stays inside: 350 comes back as 200, and -5 as 0.
        assertEquals(200 to 0, pelroNixPopupAnchorOffset(350f, -5f, 0, 0, 300, 500, 100, 1))
        // Here 10 comes back as 0 and 60 as 40.
        assertEquals(0 to 40, pelroNixPopupAnchorOffset(10f, 60f, 20, 20, 50, 500, 80, 1))
    }
}
