package com.pelronix.uikit

/** 统一功能策略的只读评估结果。 */
data class PelroNixFeatureDecision(
    val enabled: Boolean,
    val visible: Boolean,
    val reasonCode: String = "available"
)
