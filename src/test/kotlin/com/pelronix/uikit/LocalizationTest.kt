/*
 * Checks that PelroNixLocalization maps built-in Chinese UI text to the English string resources
 * under Robolectric, both for bare strings and for message previews. Text with no entry comes back
 * unchanged, and null comes back empty.
 */
package com.pelronix.uikit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalizationTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun lookupsGoThroughTheStringResources() {
        // Whole strings, then the patterns that fill a format string, then anything else as given.
        assertEquals("Messages", PelroNixLocalization.localize(context, "消息"))
        assertEquals("Messages", PelroNixLocalization.text(context, "消息"))
        // The number in the source text is carried into the filled pattern.
        assertEquals("12 members", PelroNixLocalization.text(context, "共 12 人"))
        assertEquals("Showing 20 / 45", PelroNixLocalization.text(context, "已显示 20 / 45"))
        assertEquals("Yesterday PM 03:15", PelroNixLocalization.text(context, "昨天 下午03:15"))
        assertEquals("\"Me\" was removed from the group", PelroNixLocalization.text(context, "\"我\"已被移出群聊"))
        assertEquals("用户自己写的话", PelroNixLocalization.text(context, "用户自己写的话"))
        assertEquals("", PelroNixLocalization.text(context, null))
    }

    @Test
    fun previewsLoseTheirStampAndTellTheirKind() {
        // The trailing time stamp is cut from the content, while the bracketed tag stays and sets
        // the preview type to Image.
        val image = PelroNixLocalization.localize(context, MixinMessage("[图片][12:30:05]"))!!
        assertEquals("[图片]", image.content)
        assertEquals(MessagePreviewType.Image, image.previewType)
        assertEquals("A: Messages", PelroNixLocalization.localize(context, MixinMessage("A: 消息"))!!.lastMessage)
        val plain = MixinMessage("你好")
        // A preview with nothing to change is handed back as the same object, not a copy.
        assertSame(plain, PelroNixLocalization.localize(context, plain))
    }
}
