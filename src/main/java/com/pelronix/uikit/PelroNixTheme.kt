package com.pelronix.uikit

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import com.pelronix.sdk.PelroNixGroup

/**
 * Visual token set. The default is a light theme; `system(context)` picks dark tokens when the
 * platform is in night mode. Every token is individually overridable for a custom skin.
 */
data class PelroNixTheme(
  val primary: Int = Color.rgb(0x16, 0x77, 0xFF),
  val background: Int = Color.WHITE,
  val chatBackground: Int = Color.rgb(0xF7, 0xF8, 0xFA),
  val surface: Int = Color.WHITE,
  val text: Int = Color.rgb(0x1F, 0x23, 0x29),
  val secondary: Int = Color.rgb(0x86, 0x90, 0x9C),
  val border: Int = Color.rgb(0xE5, 0xE6, 0xEB),
  val danger: Int = Color.rgb(0xF5, 0x3F, 0x3F),
  val pinned: Int = Color.rgb(0xE8, 0xF1, 0xFF),
  val bubbleRadius: Float = 12f,
  val fill: Int = Color.rgb(0xF5, 0xF6, 0xF7),
  val input: Int = Color.WHITE,
  val tertiary: Int = Color.rgb(0xC9, 0xCD, 0xD4),
  val divider: Int = Color.rgb(0xF0, 0xF0, 0xF0),
  val primaryLight: Int = Color.rgb(0xE8, 0xF1, 0xFF),
  val navHeight: Int = 44,
  val shortcutHeight: Int = 68,
  val buttonHeight: Int = 46,
  val inputHeight: Int = 44,
  val sentBubbleColor: Int = Color.rgb(0x16, 0x77, 0xFF),
  val receivedBubbleColor: Int = Color.WHITE,
  val receivedBubbleBorderColor: Int = Color.rgb(0xEF, 0xEF, 0xEF),
  // Friend-request states: stronger red for the accept action, neutral grey for processed
  // outcomes.
  val friendRequestAction: Int = Color.rgb(0xFF, 0x24, 0x42),
  val friendRequestNeutral: Int = Color.rgb(0xEA, 0xED, 0xF3),
  // Application-provided string table. An entry here takes precedence over `formatText`.
  val strings: Map<String, String> = emptyMap(),
  /** Host-provided preview for host-negotiated namespaces (`x.` types). A throwing
   *  provider never breaks preview composition. */
  val messagePreview: ((type: String, content: String?) -> String)? = null,
  /** Host key-based translation, consulted when [strings] has no entry. A null result or a
   *  throwing formatter keeps the raw key. */
  val formatText: ((formatterKey: String) -> String?)? = null,
  val features: Map<String, Boolean> = emptyMap(),
  /** Host entitlement decision for a concrete capability alias. A null result defers to the
   *  other aliases; a throwing resolver counts as ineligible. */
  val featureAvailabilityResolver: ((capabilityId: String) -> PelroNixFeatureAvailability?)? = null,
  /** Host-side projection for the group tags feature. */
  val groupTagProvider: ((PelroNixGroup) -> List<String>)? = null,
  /** Host page plugins for IM-native pages. */
  val pagePlugins: PelroNixPagePlugins? = null,
  /** Location exchange and message preview. Default is GeoVis. */
  val mapProvider: PelroNixMapProvider? = PelroNixGeoVisMapProvider,
  val featurePolicy: PelroNixFeaturePolicy = PelroNixFeaturePolicy()
) {
  /** Host directory provider. */
  var directoryProvider: PelroNixDirectoryProvider? = null

  /** Host-owned contact picker. */
  var contactPicker: PelroNixContactPicker? = null

  /** Render a message-shortcut / card `preview` for [type]: host-negotiated namespaces
   *  (`x.` types) delegate to the host provider; standard types and null/blank/failed results
   *  keep the static [fallback]. */
  fun preview(type: String, content: String?, fallback: () -> String): String {
    // Only host-negotiated `x.` types reach the host provider; standard types always use the
    // static fallback, even when a provider is set.
    if (!type.startsWith("x.")) return fallback()
    // A missing provider, a thrown exception, and a null or blank result all end in the fallback.
    return runCatching { messagePreview?.invoke(type, content)?.takeIf { it.isNotBlank() } }.getOrNull() ?: fallback()
  }

  /** Resolve an application-provided string by key, then through [formatText], falling back to
   *  the key itself. */
  fun string(value: String): String =
    strings[value] ?: runCatching { formatText?.invoke(value) }.getOrNull() ?: value

  /** Resolve one concrete IM capability against the configured policy and host resolver. */
  fun availability(key: String): PelroNixFeatureAvailability {
    // The local policy is checked first, so a locally disabled key never reaches the host resolver
    // and keeps the policy's reason code.
    val local = featurePolicy.resolve(key, features)
    if (!local.enabled) return PelroNixFeatureAvailability(false, local.reasonCode)
    // Every alias is asked in order; a null answer or an enabled one moves on, and the first
    // explicit denial wins.
    for (alias in PelroNixFeaturePolicy.keys(key)) {
      // A throwing resolver counts as a denial with reason "business_ineligible" instead of
      // failing the lookup.
      val decision = runCatching { featureAvailabilityResolver?.invoke(alias) }
        .getOrElse { PelroNixFeatureAvailability(false, "business_ineligible") }
      if (decision != null && !decision.enabled) return decision
    }
    // Reached when every alias answered null or enabled, including when no resolver is set.
    return PelroNixFeatureAvailability(true, "available")
  }

  /** Whether the capability's UI is shown: hidden when the policy hides it; a disabled
   *  capability stays visible when one of its aliases is forced visible or the denial is a
   *  permission decision. */
  fun featureVisible(key: String): Boolean {
    // This path can run availability twice for the same key, so the host resolver may be called
    // twice per alias.
    val local = featurePolicy.resolve(key, features)
    // A policy hide wins over forced visibility and over a permission denial.
    if (!local.visible) return false
    if (featureEnabled(key)) return true
    // Visibility is keyed by alias, so forcing any one alias visible keeps a disabled capability
    // shown.
    if (PelroNixFeaturePolicy.keys(key).any { featurePolicy.visibility[it] == true }) return true
    return availability(key).reason == "permission_denied"
  }

  fun featureEnabled(key: String): Boolean = availability(key).enabled

  companion object {
    /** A light/dark token set chosen from the platform night-mode flag. */
    @JvmStatic
    fun system(context: Context): PelroNixTheme {
      // uiMode also carries the UI type bits, so the night bits are masked out before the
      // comparison.
      val dark = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
      return if (dark) {
        // Only colours change for dark mode; sizes, radius, callbacks and maps keep their
        // defaults, and the sent bubble keeps the light blue.
        PelroNixTheme(
          primary = Color.rgb(0x3C, 0x8A, 0xFF),
          background = Color.rgb(0x17, 0x18, 0x1B),
          chatBackground = Color.rgb(0x17, 0x18, 0x1B),
          surface = Color.rgb(0x1F, 0x20, 0x25),
          text = Color.rgb(0xE8, 0xE9, 0xEC),
          secondary = Color.rgb(0x9A, 0xA0, 0xA8),
          border = Color.rgb(0x36, 0x38, 0x3E),
          danger = Color.rgb(0xF7, 0x69, 0x65),
          pinned = Color.rgb(0x29, 0x3C, 0x8A),
          fill = Color.rgb(0x26, 0x27, 0x2C),
          input = Color.rgb(0x26, 0x27, 0x2C),
          tertiary = Color.rgb(0x5A, 0x5E, 0x66),
          divider = Color.rgb(0x26, 0x27, 0x2C),
          primaryLight = Color.rgb(0x29, 0x3C, 0x8A),
          sentBubbleColor = Color.rgb(0x16, 0x77, 0xFF),
          receivedBubbleColor = Color.rgb(0x26, 0x27, 0x2C),
          receivedBubbleBorderColor = Color.rgb(0x26, 0x27, 0x2C)
        )
      } else {
        PelroNixTheme()
      }
    }
  }
}
