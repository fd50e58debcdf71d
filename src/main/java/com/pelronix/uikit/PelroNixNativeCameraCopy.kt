package com.pelronix.uikit

/**
 * Colour and text constants used by the native camera UI.
 */
internal object PelroNixNativeCameraCopy {
    const val green = 0xFF07C160.toInt()
    const val confirm = "确认"
    const val instruction = "轻触拍照，长按摄像"
}
