package com.pelronix.uikit

/**
 * 登录设备信息
 *
 * @property deviceCode 设备唯一标识码
 * @property displayName 设备显示名称
 * @property location 设备登录位置，默认为"未知位置"
 * @property createdAt 登录时间，默认为"时间未知"
 * @property isCurrent 是否为当前设备，默认为false
 */
data class PelroNixLoginDevice(
    val deviceCode: String,
    val displayName: String,
    val location: String = "未知位置",
    val createdAt: String = "时间未知",
    val isCurrent: Boolean = false,
)
