/*
 * Starts the demo as Android would, under Robolectric, with the stand-ins running (the business
 * sign-in server and the map on the stand-in HTTP server, the Android Keystore; the IM and call
 * cores load through their JNI shims), and writes the first screen it shows as a PNG. Not a test:
 * `mvn -q -Plaunch test` compiles and runs this file alone.
 */
package com.pelronix.demo.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.pelronix.demo.DemoActivity
import com.pelronix.stubs.keystore.AndroidKeyStoreStandIn
import com.pelronix.stubs.server.BusinessRoutes
import com.pelronix.stubs.server.GeoVisStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemoLaunch {
    @Test
    fun launch() {
        AndroidKeyStoreStandIn.install()
        BusinessRoutes.start()
        GeoVisStandIn.start()
        val activity = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File(System.getProperty("demo.screenshot", "target/demo-first-screen.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen written to ${out.absolutePath}")
    }
}
