/*
 * Builds an enabled flag and a reason string from four boolean checks, each defaulting to true so
 * callers pass only the checks that apply. The companion evaluate tests them in sequence and stops
 * at the first false one, so pluginInstalled false with userEnabled false reports plugin_missing.
 */
package com.pelronix.uikit

/**
 * 功能可用性评估结果（UIKit 层使用）。
 */
data class PelroNixFeatureAvailability(
    val enabled: Boolean,
    val reason: String,
) {
    companion object {
        /**
         * 按安装、平台、业务、独立开关的固定顺序求值，返回第一个未通过能力的原因。
         */
        fun evaluate(
            pluginInstalled: Boolean = true,
            platformSupported: Boolean = true,
            eligible: Boolean = true,
            userEnabled: Boolean = true,
        ): PelroNixFeatureAvailability {
            if (!pluginInstalled) {
                return PelroNixFeatureAvailability(false, "plugin_missing")
            }
            if (!platformSupported) {
                return PelroNixFeatureAvailability(false, "platform_unsupported")
            }
            if (!eligible) {
                return PelroNixFeatureAvailability(false, "ineligible")
            }
            if (!userEnabled) {
                return PelroNixFeatureAvailability(false, "user_disabled")
            }
            // Reached only when every check passed, and this is the only result with enabled true.
            return PelroNixFeatureAvailability(true, "available")
        }
    }
}
