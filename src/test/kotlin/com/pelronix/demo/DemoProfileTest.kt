package com.pelronix.demo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.provider.MediaStore
import android.view.SurfaceView
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelronix.sdk.PelroNixQrPayload
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.await
import com.pelronix.sdk.signIn
import com.pelronix.stubs.server.StubHttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The QR card and scanner, and the avatar, through the 我 tab. */
class DemoProfileTest : DemoTest() {
    /** A camera preview frame (NV21: luminance first) showing text as a QR code. */
    private fun frame(text: String, width: Int, height: Int): ByteArray {
        // The code is drawn square on the shorter side so that it fits inside the frame whatever
        // the preview's shape; a 640x480 preview, for example, gives a 480x480 code.
        val side = minOf(width, height)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 holds width*height luminance bytes followed by half as many interleaved chroma
        // bytes, hence the 3/2 size. A byte of -1 is luminance 255 (white) and -128 is chroma 128
        // (no colour), so the frame starts as plain white.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        // Dark modules become luminance 0 in the luminance plane. Row y starts at y*width and is
        // shifted by (width - side)/2 to centre the code, so a 640x480 frame is shifted by 80.
        for (y in 0 until side) for (x in 0 until side) if (code[x, y]) frame[y * width + x + (width - side) / 2] = 0
        return frame
    }

    @Test
    fun scansAUsersQrCodeAndAsksToBeFriends() {
        val activity = signedIn()
        val b = signIn("b")
        // The camera permission is granted before 扫一扫, so the scanner can open the camera without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.tap("我")
        activity.tap("我的二维码")
        activity.tap("扫一扫")
        settle { activity.shown<DemoScanner>().isNotEmpty() }
        val scanner = activity.shown<DemoScanner>().single()
        val surface = scanner.all().filterIsInstance<SurfaceView>().single()
        // Robolectric does not create surfaces on its own, so each registered callback is told the
        // surface exists; that lets the scanner start its preview.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        // The scanner's private camera field is read by reflection so that frames go through the
        // same Camera's preview callback.
        val camera = DemoScanner::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
        val size = camera.parameters.previewSize
        // This is a readable QR code whose text is not a payload, so the scanner must show the
        // retry prompt rather than a user.
        shadowOf(camera).invokePreviewCallback(frame("not a payload", size.width, size.height))
        settle { activity.find("无法识别的二维码，点击重试") != null }
        activity.tap("无法识别的二维码，点击重试")
        // The scanner gets real wall-clock time after the retry tap, not just looper time, before
        // the next frame arrives.
        Thread.sleep(400)
        // The second frame carries an encoded PelroNixQrPayload with b's user id, so the scanner
        // resolves it to b and offers 添加好友.
        shadowOf(camera).invokePreviewCallback(frame(PelroNixQrPayload(1, b.userId).encode(), size.width, size.height))
        activity.tap("添加好友")
        settle { ShadowToast.getTextOfLatestToast() == "好友申请已发送" }
        // The request is checked from both sides: the toast on this device and a
        // friendRequestsChanged event heard by b's own session.
        settle { b.heard("friendRequestsChanged") }
    }

    @Test
    fun cropsAndUploadsANewAvatar() {
        val activity = signedIn()
        activity.tap("我")
        activity.tap("个人资料")
        activity.tap("修改头像")
        // The picked image is a 600x400 red PNG, which is not the 512x512 square checked after
        // upload.
        val picked = File(app.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Tapping 修改头像 starts an activity for a result. The test takes that request and answers it
        // as the system would, with a file Uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        settle { activity.shown<DemoAvatarCropView>().isNotEmpty() }
        activity.tap("完成")
        settle { ShadowToast.getTextOfLatestToast() == "头像已更新" }
        // After the toast, the stored profile's avatar is read back through the SDK, so the check
        // covers what the server kept and not only the UI.
        val avatar = await<PelroNixRecord> { app.session.sdk.profile.get(it) }.string("avatar")!!
        assertTrue(avatar.startsWith(StubHttpServer.baseUrl + "files/"))
        val uploaded = URL(avatar).openStream().use(BitmapFactory::decodeStream)
        assertEquals(512, uploaded.width)
        assertEquals(512, uploaded.height)
    }

    /** The latest dialog's view that the user sees labelled label. */
    private fun dialogTap(label: String) = ShadowDialog.getLatestDialog().window!!.decorView.all().first { it is TextView && it.text.toString() == label }.performClick()

    /**
     * Types value into the latest dialog's only EditText; single fails the test if the dialog
     * holds none or more than one.
     */
    private fun dialogInput(value: String) = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<EditText>().single().setText(value)

    @Test
    fun editsNameGenderBirthdayAndSignatureThenSavesThem() {
        val phone = phone()
        val activity = signedIn(phone)
        activity.tap("我")
        activity.tap("个人资料")
        activity.tap("昵称")
        // A name of one space must be refused with an error on the field, which leaves the dialog
        // open for the next input.
        dialogInput(" ")
        dialogTap("完成")
        assertEquals("昵称不能为空", ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<EditText>().single().error)
        dialogInput("小明")
        dialogTap("完成")
        activity.tap("性别")
        dialogTap("女")
        activity.tap("出生日期")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 6); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        // DatePicker months count from zero, so updateDate(1990, 4, 6) is 6 May, shown as
        // 1990-05-06.
        settle { activity.find("出生日期，1990-05-06") != null }
        activity.tap("个性签名")
        dialogInput("你好")
        dialogTap("完成")
        activity.tap("保存")
        settle { ShadowToast.getTextOfLatestToast() == "保存成功" }
        val profile = await<PelroNixRecord> { app.session.sdk.profile.get(it) }
        // After 保存, the server record holds all four edits, read back in the order nickname,
        // gender, birthday, sign.
        assertEquals(listOf("小明", "女", "1990-05-06", "你好"), listOf("nickname", "gender", "birthday", "sign").map { profile.string(it) })
        assertNotNull(activity.find("个性签名，你好"))
        activity.tap("返回")
        assertNotNull(activity.find("小明"))
        // The saved name stays at the next sign-in.
        activity.tap("退出登录")
        // Confirms the logout dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Signing in again with the same phone gives back the same account, so seeing 小明 there
        // shows the name was kept.
        activity.signIn(phone)
        activity.tap("我")
        assertNotNull(activity.find("小明"))
        assertEquals("小明", await<PelroNixRecord> { app.session.sdk.profile.get(it) }.string("nickname"))
    }

    @Test
    fun savesTheQrCardToPictures() {
        val activity = signedIn()
        activity.tap("我")
        activity.tap("我的二维码")
        val saved = ByteArrayOutputStream()
        // Robolectric returns the first insert into external images as EXTERNAL_CONTENT_URI/1.
        // Registering a stream on that Uri captures the bytes that 保存 writes.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        activity.tap("保存")
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        assertEquals("image/png", shadowOf(activity.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // A decoded width above 1 shows that the captured bytes form a real PNG image.
        assertTrue(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).width > 1)
    }
}
