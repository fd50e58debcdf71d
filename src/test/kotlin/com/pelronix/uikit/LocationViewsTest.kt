/*
 * Drives the location picker and preview dialogs under Robolectric against the map server started
 * before each test, and checks the JSON and projection helpers behind them. Each UI test waits on
 * the main looper until the expected text or pixels appear. It then taps by visible text and
 * checks what the completion callback received. The last test needs no dialog and works on pure
 * values.
 */
package com.pelronix.uikit

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.pelronix.stubs.server.GeoVisStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Picking and viewing a location on the GeoVis map, with tiles and place search from its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationViewsTest : RichMessageViewsHost() {
    /**
     * Runs before each test so tiles and place search answer before any dialog opens.
     */
    @Before
    fun serveMap() {
        GeoVisStandIn.start()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun picksASearchedPlaceOnTheTiledMap() {
        var picked: PelroNixLocation? = null
        // No current-location provider is passed, so the picker starts from its default centre;
        // the lambda records the place sent.
        val dialog = PelroNixLocationPickerDialog(activity, "token", null, theme) { picked = it }
        dialog.show()
        val root = dialog.window!!.decorView
        // Nearby places around the default centre, nearest first.
        idle { root.texts().contains("故宫博物院") }
        val map = root.walk().filterIsInstance<PelroNixGeoVisMapView>().single()
        // An off-screen bitmap the map is drawn into on each poll; native graphics mode makes its
        // pixels real.
        val frame = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        // Redraws until the pixel at (4, 4) has the expected tile colour, so the test goes on only
        // once tiles have been painted.
        idle { map.draw(Canvas(frame)); frame.getPixel(4, 4) == Color.rgb(0xCF, 0xE3, 0xC6) }

        val query = root.walk().filterIsInstance<EditText>().single()
        query.setText("公园")
        // Starts the search the way the keyboard's search key does, with no button tap.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Results replace the nearby list: the earlier nearest place must be gone, not just the
        // new ones present.
        idle { root.texts().containsAll(listOf("景山公园", "北海公园")) && !root.texts().contains("故宫博物院") }
        root.tap("北海公园")
        root.tap("发送")
        assertEquals("北海公园", picked?.name)
        // The coordinate comes from the chosen search result and is checked to nine decimals.
        assertEquals(39.925318, picked!!.latitude, 1e-9)
        // Sending also dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun currentLocationRecentersTheSearch() {
        // Answers at once with a fixed position in Shanghai, so the nearby search runs there
        // instead of at the default centre.
        val here = object : PelroNixCurrentLocationProvider {
            override fun requestLocation(completion: (latitude: Double, longitude: Double, address: String) -> Unit) =
                completion(31.2401, 121.4902, "上海市黄浦区")
        }
        var picked: PelroNixLocation? = null
        val dialog = PelroNixLocationPickerDialog(activity, "token", here, theme) { picked = it }
        dialog.show()
        idle { dialog.window!!.decorView.texts().contains("外滩") }
        // With no place tapped, the place sent is 外滩, the one the re-centred search showed.
        dialog.window!!.decorView.tap("发送")
        assertEquals("外滩", picked?.name)
    }

    @Test
    fun previewNavigatesWithTheSystemMapChooser() {
        val place = PelroNixLocation(39.916345, 116.397155, "故宫博物院", "北京市东城区景山前街4号")
        var failed = false
        // The last argument is called only on failure; the test expects it never to fire.
        val dialog = PelroNixLocationPreviewDialog(activity, "token", place, theme) { failed = true }
        dialog.show()
        idle()
        val root = dialog.window!!.decorView
        // The place name appears twice and the address once among the visible texts, in that
        // order.
        assertEquals(listOf("故宫博物院", "故宫博物院", "北京市东城区景山前街4号"), root.texts().filter { it.startsWith("故宫") || it.startsWith("北京") })
        root.tap("导航")
        // Navigation goes through a chooser the activity starts, not through a direct map intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The geo URI repeats the coordinates as a query and puts the name in parentheses after
        // them.
        assertEquals("geo:39.916345,116.397155?q=39.916345,116.397155(故宫博物院)", target.data.toString())
        assertFalse(failed)
    }

    @Test
    fun locationBodiesAndPinchZoomRules() {
        val place = PelroNixLocation(39.9, 116.4, "故宫", "景山前街4号")
        // A round trip through toJson gives back an equal location.
        assertEquals(place, PelroNixLocation.fromJson(place.toJson()))
        // fromJson also accepts lat, lng and title keys, and a latitude given as a string; the
        // address keeps its default.
        assertEquals(PelroNixLocation(31.24, 121.49, "外滩"), PelroNixLocation.fromJson("""{"lat":"31.24","lng":121.49,"title":"外滩"}"""))
        // A latitude of 91 is outside -90..90 and gives null.
        assertNull(PelroNixLocation.fromJson("""{"latitude":91,"longitude":0,"name":"x"}"""))
        // Text that is not JSON, such as a preview tag, gives null instead of throwing.
        assertNull(PelroNixLocation.fromJson("[位置]"))

        // A pinch doubling the scale zooms in one level and keeps the point under the fingers.
        val before = PelroNixGeoProjection.globalPixel(39.9, 116.4, 14.0)
        // The coordinate 100 px right of and 100 px above the camera centre at zoom 14.
        val under = PelroNixGeoProjection.coordinate(before.first + 100, before.second - 100, 14.0)
        // Scale 2 with the fingers at (300, 100) in a 400 by 400 view, which is 100 px right of
        // and 100 px above the centre at (200, 200).
        val (lat, lng, zoom) = PelroNixGeoProjection.scaleCamera(39.9, 116.4, 14.0, 2f, 300f, 100f, 400, 400)
        assertEquals(15.0, zoom, 1e-9)
        val after = PelroNixGeoProjection.globalPixel(lat, lng, zoom)
        // The same screen offset from the new centre, at the new zoom, must give the same
        // coordinate.
        val stays = PelroNixGeoProjection.coordinate(after.first + 100, after.second - 100, zoom)
        assertEquals(under.first, stays.first, 1e-9)
        assertEquals(under.second, stays.second, 1e-9)
        // From 17.5, a scale of 4 adds two levels and would reach 19.5, but the zoom stops at 18.
        assertEquals(18.0, PelroNixGeoProjection.scaleCamera(39.9, 116.4, 17.5, 4f, 0f, 0f, 400, 400).third, 0.0)
    }
}
