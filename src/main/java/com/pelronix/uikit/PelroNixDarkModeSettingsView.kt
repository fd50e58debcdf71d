/*
 * Shows a follow-system switch row, a dark-mode switch row and a hint line, and reports switch
 * changes through two optional callbacks. The current values live in two private booleans. Every
 * change, from setState or from either switch, rebuilds the whole view through render, so the
 * switches always show those booleans. Choosing a dark-mode value also turns off following the
 * system.
 */
package com.pelronix.uikit

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

class PelroNixDarkModeSettingsView @JvmOverloads constructor(
  context: Context,
  followSystem: Boolean,
  darkMode: Boolean,
  val theme: PelroNixTheme = PelroNixTheme.system(context),
  val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
  attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
  /**
   * These values are changed by the switch callbacks before render rebuilds the rows, so render
   * always reads the latest values.
   */
  private var follow = followSystem
  private var dark = darkMode
  var onFollowSystemChanged: ((Boolean) -> Unit)? = null
  var onDarkModeChanged: ((Boolean) -> Unit)? = null

  init {
    orientation = VERTICAL
    setBackgroundColor(theme.chatBackground)
    // Builds the first set of children; the view is empty until this runs.
    render()
  }

  /**
   * Replaces both values and redraws without invoking either callback, so a host can sync state
   * without being notified back.
   */
  fun setState(followSystem: Boolean, darkMode: Boolean) {
    follow = followSystem
    dark = darkMode
    render()
  }

  fun render() {
    // Drops the previous rows and switches, along with their listeners, so each call builds fresh
    // instances.
    removeAllViews()

    addView(LinearLayout(context).apply {
      orientation = VERTICAL
      setBackgroundColor(theme.surface)
      addView(
        makeSettingsRow(
          context,
          theme,
          strings.followSystem,
          null,
          null,
          PelroNixFlutterSwitch(context, theme, follow) { on ->
            follow = on
            // State is updated before the listener runs, and the render that follows replaces this
            // switch with one showing the new value.
            onFollowSystemChanged?.invoke(on)
            render()
          },
          true,
          false,
          false,
        ),
        LayoutParams(MATCH_PARENT, WRAP_CONTENT),
      )
      addView(
        makeSettingsRow(
          context,
          theme,
          strings.darkMode,
          null,
          null,
          // While the system setting is followed, the switch shows off and is disabled.
          PelroNixFlutterSwitch(
            context,
            theme,
            if (follow) false else dark,
            !follow,
          ) { on ->
            dark = on
            // Picking an explicit value stops following the system: turning the switch on gives
            // follow=false and dark=true, and the redraw keeps the dark switch enabled.
            follow = false
            onDarkModeChanged?.invoke(on)
            render()
          },
          false,
          false,
          false,
        ),
        LayoutParams(MATCH_PARENT, WRAP_CONTENT),
      )
    }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    addView(TextView(context).apply {
      text = strings.darkModeHint
      formsLabel(13f, theme.secondary)
      setPadding(formsDp(16), formsDp(12), formsDp(16), formsDp(12))
    }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
  }
}
