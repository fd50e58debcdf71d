package com.pelronix.uikit

import android.content.Intent
import android.net.Uri

/**
 * 生成高德地图应用的POI导航Intent URL
 *
 * @param location 地点信息
 * @return 高德地图POI导航Intent URL
 */
fun pelroNixAMapNavigationUrl(location: PelroNixLocation): String =
    "androidamap://navi?sourceApplication=amap" +
        "&poiname=${pelroNixEscapeAMapQueryValue(location.name)}" +
        "&lat=${location.latitude}" +
        "&lon=${location.longitude}" +
        "&dev=0"

/**
 * 生成通用地图应用的导航Intent URL
 *
 * @param location 地点信息
 * @return Geo URI格式的地图导航地址，用于系统应用选择器
 */
fun pelroNixMapNavigationUrl(location: PelroNixLocation): String =
    "geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}(${pelroNixEscapeAMapQueryValue(location.name).replace("(", "%28").replace(")", "%29")})"

/**
 * 创建地图应用选择器Intent
 *
 * 用于调用系统中的地图应用进行导航
 *
 * @param context Android上下文
 * @param location 地点信息
 * @return 包装了选择器的通用地图导航Intent
 */
fun pelroNixMapChooserIntent(
    context: android.content.Context,
    location: PelroNixLocation,
): Intent = Intent.createChooser(
    Intent(Intent.ACTION_VIEW, Uri.parse(pelroNixMapNavigationUrl(location))),
    "选择地图应用",
).addFlags(if (context is android.app.Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * 转义高德地图查询参数中的特殊字符
 *
 * @param value 原始字符串
 * @return 转义后的值
 */
fun pelroNixEscapeAMapQueryValue(value: String): String =
    value
        .replace("%", "%25")
        .replace("&", "%26")
        .replace("=", "%3D")
        .replace("#", "%23")
        .replace("?", "%3F")
        .replace(" ", "%20")
