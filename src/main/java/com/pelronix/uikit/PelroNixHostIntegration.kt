/*
 * Checks whether the host app supplies what the configured features need: provider ids, artifact
 * versions and a native fingerprint. inspect collects every gap as an Issue, and installed uses
 * that list to answer for one feature. The providers lambda is called again on each inspection, so
 * results follow the current host state.
 */
package com.pelronix.uikit

class PelroNixHostIntegration(
    val providers: () -> Set<String>,
    val requiredFeatures: List<String>,
    val requirements: Map<String, List<String>> = defaultRequirements,
    val versions: Map<String, String> = emptyMap(),
    val expectedVersions: Map<String, String> = emptyMap(),
    val nativeFingerprint: String? = null,
    val expectedNativeFingerprint: String? = null
) {
    data class Issue(val code: String, val dependency: String, val feature: String? = null)
    fun inspect(): List<Issue> {
        val installed = providers(); val findings = ArrayList<Issue>()
        requiredFeatures.distinct().forEach { feature ->
            val needs = requirements[feature]
            // Duplicate feature names are checked once, but a provider shared by several features
            // is reported once per feature, so a missing call.client gives separate issues for
            // voiceCall and videoCall.
            if (needs == null) findings += Issue("feature_unknown", feature, feature) else needs.forEach { if (!installed.contains(it)) findings += Issue("provider_missing", it, feature) }
        }
        /**
         * An artifact missing from versions counts as a mismatch, since null never equals the
         * expected string.
         */
        expectedVersions.forEach { (artifact, expected) -> if (versions[artifact] != expected) findings += Issue("version_mismatch", artifact) }
        /**
         * This check runs only when an expected fingerprint is set; with none set, any fingerprint
         * passes.
         */
        expectedNativeFingerprint?.let { expected -> if (nativeFingerprint != expected) findings += Issue(if (nativeFingerprint == null) "native_fingerprint_missing" else "native_fingerprint_mismatch", "native.runtime") }
        return findings
    }
    /**
     * A feature that is not required always counts as installed. A required one fails on its own
     * issues and also on any issue without a feature, such as a version mismatch.
     */
    fun installed(feature: String): Boolean = !requiredFeatures.contains(feature) || inspect().none { it.feature == null || it.feature == feature }
    companion object { val defaultRequirements = mapOf(
        "voiceCall" to listOf("call.client", "call.host", "call.permission"), "videoCall" to listOf("call.client", "call.host", "call.permission"),
        "groupCall" to listOf("call.client", "call.host", "call.permission", "call.memberPicker"), "sendFile" to listOf("file.picker"),
        "sendContactCard" to listOf("directory.picker"), "showSearch" to listOf("navigation.search"), "showSettings" to listOf("navigation.settings")
    ) }
}
