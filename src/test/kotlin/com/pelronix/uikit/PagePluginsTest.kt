/*
 * Checks the sample map and poll plugins and a page plugin strip against host services that record
 * their calls in memory. Plugins go into a PelroNixPluginRegistry, a scope is opened for one chat,
 * and each contribution is wrapped as a ScopedPluginExtension that builds chat actions and message
 * bubbles. Actions reach the host's map and poll services. The theme's features and feature policy
 * decide which actions appear or respond. Once the scope is closed, built actions stop sending and
 * no new actions or bubbles come out.
 */
package com.pelronix.uikit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPlugin
import com.pelronix.sdk.PelroNixPluginRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sample map and poll plugins as a host registers them, and a page plugin strip under feature policy. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PagePluginsTest {
    /**
     * Records what the map plugin sends; pick always answers with a fixed coordinate.
     */
    private class MapService : PelroNixMapPluginService {
        val sent = mutableListOf<Pair<String, JSONObject>>()
        override fun open(location: JSONObject) {}
        override fun pick(completion: (JSONObject?) -> Unit) = completion(JSONObject().put("latitude", 39.9).put("longitude", 116.4))
        override fun send(conversation: PelroNixConversation, type: String, content: JSONObject) { sent += type to content }
    }

    /**
     * create answers with a poll whose id is p- plus the group id; sends and opened ids are
     * recorded.
     */
    private class PollService : PelroNixPollPluginService {
        val sent = mutableListOf<Pair<String, JSONObject>>()
        val opened = mutableListOf<String>()
        override fun create(groupId: String, completion: (JSONObject?) -> Unit) = completion(JSONObject().put("id", "p-$groupId").put("title", "午饭吃什么"))
        override fun send(conversation: PelroNixConversation, type: String, content: JSONObject) { sent += type to content }
        override fun open(id: String) { opened += id }
    }

    @Test
    fun mapAndPollExamplesActThroughTheHostServicesWhileTheirScopeLives() {
        val map = MapService()
        val poll = PollService()
        // Services reach the plugins by the keys map and poll.
        val registry = PelroNixPluginRegistry(listOf(PelroNixPluginExamples.map(), PelroNixPluginExamples.poll()), mapOf("map" to map, "poll" to poll))
        // The scope is opened for a page, the chat with group g_1 and one session id; the
        // extensions below work through it.
        val scope = registry.openScope("page", "chat:g_1", "session-1")
        val extensions = scope.contributions.map { ScopedPluginExtension(scope, it) }
        val context = RuntimeEnvironment.getApplication()
        val theme = PelroNixTheme()
        val group = conversation("g_1", "1")
        val actions = extensions.flatMap { it.buildChatActions(context, group, theme) }
        assertEquals(listOf("位置", "群投票"), actions.map { it.title })
        // A single chat, si_x_y with no group, gets only the location action.
        assertEquals(listOf("位置"), extensions.flatMap { it.buildChatActions(context, conversation("si_x_y", null), theme) }.map { it.title })
        // Selecting both runs pick then send for the map, and create then send for the poll, with
        // no user input.
        actions.forEach { it.onSelected() }
        // The map sends as loc and the poll as its card type.
        assertEquals(listOf("loc", "x.poll.card"), (map.sent + poll.sent).map { it.first })
        val card = poll.sent.single().second
        assertEquals(1, card.getInt("schemaVersion"))
        val message = PelroNixMessage("g_1", "m-1", card.toString(), 1L, contentType = "x.poll.card", status = "sent")
        // Only one extension returns a bubble for the card type, a TextView showing the poll
        // title.
        val bubble = extensions.firstNotNullOf { it.buildMessageContent(context, message, false, theme) } as TextView
        assertEquals("午饭吃什么", bubble.text.toString())
        bubble.performClick()
        // The id is p-1 because create received the group id 1, not the conversation id g_1.
        assertEquals(listOf("p-1"), poll.opened)
        // With poll.create switched off in the theme features, selecting the actions sends no new
        // card.
        extensions.flatMap { it.buildChatActions(context, group, theme.copy(features = mapOf("poll.create" to false))) }.forEach { it.onSelected() }
        assertEquals(1, poll.sent.size)
        // After close, the actions built earlier no longer send, and the extensions build no
        // actions or bubbles.
        scope.close()
        actions.forEach { it.onSelected() }
        assertEquals(1, poll.sent.size)
        assertTrue(extensions.all { it.buildChatActions(context, group, theme).isEmpty() && it.buildMessageContent(context, message, false, theme) == null })
    }

    @Test
    fun pageStripHidesDisabledActionsAndKeepsPermissionDeniedOnesInert() {
        val taps = mutableListOf<String>()
        // Three actions: one behind pollCreate, one behind mapNavigation and one with no feature
        // id.
        val plugin = PelroNixPlugin<PelroNixUIKitExtension>("group-tools", "1.0.0", {
            object : PelroNixUIKitExtension {
                override val id = "group-tools"
                override fun buildPageActions(context: Context, point: String, entity: JSONObject, theme: PelroNixTheme) =
                    listOf("发起投票" to "pollCreate", "导航" to "mapNavigation", "群文件" to null).map { (title, feature) ->
                        PelroNixChatAction(title) { taps += title + entity.optString("groupId") }.apply { featureId = feature }
                    }
            }
        })
        val theme = PelroNixTheme(
            features = mapOf("pollCreate" to false),
            pagePlugins = PelroNixPagePlugins(PelroNixPluginRegistry(listOf(plugin))) { "session-2" },
            featurePolicy = PelroNixFeaturePolicy(capabilities = mapOf("location" to PelroNixFeatureFacts(permissionGranted = false))),
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val strip = PelroNixPagePluginView(activity, theme, "group.detail") { JSONObject().put("groupId", "g9") }
        activity.setContentView(strip)
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        val buttons = (0 until strip.childCount).map { strip.getChildAt(it) as Button }
        // Switching off pollCreate hides its button, while the navigation button stays even though
        // location permission is denied.
        assertEquals(listOf("导航", "群文件"), buttons.map { it.text.toString() })
        buttons.forEach { it.performClick() }
        // Only the action with no feature id ran, with the entity's group id g9; tapping
        // navigation did nothing.
        assertEquals(listOf("群文件g9"), taps)
    }

    /**
     * Type 2 with a group id builds a group conversation; type 1 with a null group builds a single
     * chat.
     */
    private fun conversation(id: String, groupId: String?) = PelroNixConversation.fromJson(
        JSONObject().put("conversationId", id).put("conversationType", if (groupId != null) 2 else 1).put("groupId", groupId).toString()
    )
}
