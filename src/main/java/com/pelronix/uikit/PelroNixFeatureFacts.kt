package com.pelronix.uikit

/** 能力保持 [不安装、不支持、不可用、无权限] 四类事实的独立语义，不折叠为单个可用布尔。 */
data class PelroNixFeatureFacts(
    val installed: Boolean = true,
    val platformSupported: Boolean = true,
    val eligible: Boolean = true,
    val permissionGranted: Boolean = true,
    val enabled: Boolean = true
)
