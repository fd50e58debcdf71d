package com.pelronix.call

/**
 * Several codes share one message. Any unlisted code gets the generic text.
 */
internal fun callErrorMessage(code: String): String = when (code) {
    "peer_busy", "device_busy", "busy" -> "对方忙线中"
    "self_busy" -> "当前账号忙线中，请稍后重试"
    "call_target_blocked" -> "你已将对方加入黑名单，无法发起音视频通话"
    "call_peer_blocked" -> "由于对方的设置，你无法发起通话"
    "call_relationship_denied" -> "你们还不是好友，添加好友后才能拨打音视频"
    "call_permission_denied" -> "服务器拒绝发起通话（403），请检查通话权限或服务版本"
    "call_already_active" -> "当前正在通话，无法再次拨打"
    "media_device_unavailable", "audio_device_unavailable" -> "设备已断开，请重新选择音频设备"
    "camera_permission_denied" -> "请在系统设置中允许摄像头权限"
    "microphone_permission_denied" -> "请在系统设置中允许麦克风权限"
    "call_audio_switch_unsupported" -> "部分成员版本暂不支持转为语音"
    "call_media_failed", "call_media_operation_failed" -> "媒体操作未完成，请检查权限和设备后重试"
    else -> "通话操作未完成"
}

internal fun deliverCallState(
    listener: PelroNixCallListener,
    snapshot: PelroNixCallState,
    report: (PelroNixCallError) -> Unit,
) {
    try {
        // Each listener call gets its own new state instance.
        listener.onState(PelroNixCallState(snapshot.json))
    } catch (error: Throwable) {
        // VM errors and ThreadDeath propagate. Every other failure becomes listener_failed, and a
        // failing report is swallowed.
        if (error is VirtualMachineError || error is ThreadDeath) throw error
        try {
            report(PelroNixCallError("listener_failed"))
        } catch (reportError: Throwable) {
            if (reportError is VirtualMachineError || reportError is ThreadDeath) throw reportError
        }
    }
}
