/*
 * Exercises the camera activity, hold-to-talk recording, PelroNixMediaDraft and the picker
 * defaults under Robolectric with native graphics. The JpegCamera shadow hands each takePicture a
 * real encoded JPEG from jpeg(), so a capture can be confirmed and its file measured. Tests
 * advance the main looper through idle(), passing a Duration where the code under test waits on
 * time. They find views by walking the tree with all().
 */
package com.pelronix.uikit

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.ExifInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/** Camera capture, voice hold-to-talk under the host's approval, and the draft rules an upload rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [MediaCaptureTest.JpegCamera::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaCaptureTest {
    /** The device's camera: a shot delivers a real JPEG, as a camera does. */
    @Implements(Camera::class)
    class JpegCamera : ShadowCamera() {
        /**
         * Only the jpeg callback runs, with an 8 by 6 image; the shutter and raw callbacks are not
         * called.
         */
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            jpeg?.onPictureTaken(jpeg(8, 6), null)
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * With no duration this runs the main-looper tasks due now; with one it moves the clock
     * forward that far and runs what falls due, which drives the recording timer.
     */
    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * Lists a view and all its descendants depth first, hidden ones included.
     */
    private fun View.all(): List<View> =
        if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

    @Test
    fun cameraActivityTakesAndReturnsTheConfirmedPhoto() {
        // The feature and the permission are both given here; the unavailable test builds the
        // activity with neither.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers camera 0 as a back camera mounted at 90 degrees, so there is a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val activity = Robolectric.buildActivity(PelroNixCameraActivity::class.java, PelroNixCameraActivity.createIntent(app, false)).setup().get()
        idle()
        val capture = activity.supportFragmentManager.fragments.filterIsInstance<PelroNixNativeCameraCaptureDialog>().single()
        val root = capture.requireView()
        // The surface reports itself ready, as the window does on a device.
        capture.surfaceCreated(root.all().filterIsInstance<SurfaceView>().single().holder)
        val shutter = root.all().single { it.contentDescription == "拍照或摄像" }
        // A press and release 10 ms apart on the shutter, after which the test expects a confirm
        // button for the shot.
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
        // Confirming the shot is what sets the result and finishes the activity.
        root.all().filterIsInstance<TextView>().single { it.text == "确认" }.performClick()
        idle()

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(activity.isFinishing)
        // The result comes back as one JSON string under this extra, not as separate extras.
        val json = JSONObject(result.resultIntent.getStringExtra("pelronix.camera.result")!!)
        assertTrue(json.getBoolean("ok"))
        assertEquals("image", json.getString("fileType"))
        assertEquals("image/jpeg", json.getString("mimeType"))
        val photo = File(json.getString("path"))
        // The reported size must match the file on disk.
        assertEquals(photo.length(), json.getLong("size"))
        // Reading the saved file gives width 8, the width the shadow camera produced.
        assertEquals(8, PelroNixMediaDraft.inspect(photo, json.getString("mimeType"), true).width)
        // Only the host's release deletes the capture.
        PelroNixCameraActivity.releaseResult(app, photo.path)
        // The capture stays on disk after the activity finishes, until releaseResult removes it.
        assertFalse(photo.exists())
    }

    @Test
    fun cameraActivityWithoutCameraAnswersUnavailable() {
        val activity = Robolectric.buildActivity(PelroNixCameraActivity::class.java, PelroNixCameraActivity.createIntent(app, true)).setup().get()
        // With no camera feature or permission set, the activity finishes at once with an error
        // code in the same JSON extra.
        assertEquals("camera_unavailable", JSONObject(shadowOf(activity).resultIntent.getStringExtra("pelronix.camera.result")!!).getString("code"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun holdToTalkNeedsTheHostsApprovalAndEndsAtSixtySeconds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val errors = mutableListOf<String>()
        // Without a host handler recording is refused, and the hold reports its end.
        val states = mutableListOf<Pair<Boolean, Int>>()
        // A null access handler means the completion must not run; the error and a final off state
        // at 0 seconds are all that come back.
        PelroNixMediaPresentation(activity, null) { errors += it }.beginHold({ on, seconds -> states += on to seconds }) { _, _ -> error("no recording") }
        idle()
        assertEquals(listOf("宿主未授予麦克风权限或当前音频不可用"), errors)
        assertEquals(false to 0, states.last())

        // From here the permission is granted and a handler is passed that approves.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val asked = mutableListOf<Boolean>()
        var recorded: Pair<File, Int>? = null
        // The handler is asked with recording set to true and approves at once through done(true).
        val presentation = PelroNixMediaPresentation(activity, PelroNixMediaAccess { recording, done -> asked += recording; done(true) }) { errors += it }
        presentation.beginHold({ on, seconds -> states += on to seconds }) { file, seconds -> recorded = file to seconds }
        idle()
        assertEquals(listOf(true), asked)
        // Right after approval the hold reports itself on at 0 seconds.
        assertEquals(true to 0, states.last())
        // The microphone's output, which the recorder stand-in does not write.
        app.cacheDir.listFiles()!!.single { it.name.startsWith("pelronix_voice_") }.writeBytes(ByteArray(512) { 1 })
        // After 30 seconds the hold is still on and reports 30; nothing has been delivered yet.
        idle(Duration.ofSeconds(30))
        assertEquals(true to 30, states.last())
        assertEquals(null, recorded)
        // Another 31 seconds pass the 60-second limit, so recording ends on its own and is
        // delivered as 60 seconds, not 61.
        idle(Duration.ofSeconds(31))
        assertEquals(60, recorded!!.second)
        assertEquals(512L, recorded!!.first.length())
        // Only the refusal from the first hold was reported as an error.
        assertEquals(1, errors.size)
    }

    @Test
    fun draftsTellMediaFromFilesAndCompressUpright() {
        val dir = app.cacheDir
        val photo = File(dir, "photo.tmp").apply { writeBytes(jpeg(40, 20)) }
        // Marks the 40 by 20 JPEG as rotated 90 degrees in its EXIF data.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        // A mime with parameters still reads as image/jpeg, and passing true lets an image count
        // as media.
        val image = PelroNixMediaDraft.inspect(photo, "image/jpeg; q=1", true)
        // Width and height come out swapped as 20 by 40, following the EXIF rotation, and the type
        // is img.
        assertEquals(listOf("img", "image/jpeg", "20", "40"), listOf(image.type, image.mime, "${image.width}", "${image.height}"))
        // Picked as a document the same photo is a file; an unknown type is octet-stream.
        assertEquals("file", PelroNixMediaDraft.inspect(photo, "image/jpeg", false).type)
        // The file was never written and no mime is given, yet inspect returns a draft instead of
        // throwing.
        assertEquals("application/octet-stream", PelroNixMediaDraft.inspect(File(dir, "blob"), null, true).mime)

        val compressed = PelroNixMediaDraft.compressedImage(photo, image.mime)
        val upright = PelroNixMediaDraft.inspect(compressed, "image/jpeg", true)
        // The compressed image also reads as 20 by 40, so it keeps the upright orientation.
        assertEquals(20 to 40, upright.width to upright.height)
        // A GIF mime makes compressedImage throw instead of compressing.
        assertTrue(runCatching { PelroNixMediaDraft.compressedImage(photo, "image/gif") }.isFailure)

        val cover = PelroNixMediaDraft.coverUrl("http://h/v.mp4?sig=1")
        // The snapshot parameters are joined with & because the URL already has a query.
        assertEquals("http://h/v.mp4?sig=1&x-oss-process=video/snapshot,t_1000,f_jpg,m_fast", cover)
        // A URL that already has the snapshot parameters comes back unchanged, so they are never
        // added twice.
        assertEquals(cover, PelroNixMediaDraft.coverUrl(cover))
    }

    @Test
    fun pickerDefaultsHandTheChatOnePickAndNoCapture() {
        val file = File(app.cacheDir, "a.png").apply { writeBytes(byteArrayOf(1)) }
        val picker = object : PelroNixAttachmentPicker {
            // Implements only the single pick; pickMedia, captureMedia and supportsMediaCapture
            // come from the interface defaults.
            override fun pick(completion: (File?, String?, String?) -> Unit) = completion(file, "a.png", "image/png")
        }
        var picked: List<PelroNixPickedAttachment>? = null
        // Asked for up to 9 items, the default returns the one pick as a one-element list.
        picker.pickMedia(9) { picked = it }
        assertEquals(listOf(PelroNixPickedAttachment(file, "a.png", "image/png")), picked)
        var captured: File? = file
        // The default capture answers with a null file, overwriting the value set above.
        picker.captureMedia { value, _, _ -> captured = value }
        assertEquals(null, captured)
        assertFalse(picker.supportsMediaCapture)
    }
}

/**
 * Encodes a blank ARGB bitmap of the given size as a JPEG at quality 90.
 */
private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()
