/*
 * Builds a deactivation form: a tinted warning banner, three checklist rows, a password field and
 * a danger-coloured button. Clicking the button hands the typed password to the onDeactivate
 * callback. render clears and recreates every child, so text typed into the field is lost if
 * render runs again. Apart from the theme, strings and callback, nothing is kept in fields. The
 * button reads the password directly from the EditText created in the same render call.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class PelroNixDeactivateSettingsView @JvmOverloads constructor(
  context: Context,
  val theme: PelroNixTheme = PelroNixTheme.system(context),
  val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
  attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
  var onDeactivate: ((String) -> Unit)? = null

  init {
    orientation = VERTICAL
    setBackgroundColor(theme.chatBackground)
    render()
  }

  fun render() {
    removeAllViews()
    addView(LinearLayout(context).apply {
      orientation = HORIZONTAL
      // Uses the hue of theme.danger at alpha 22 of 255, about 9% opacity, to give a faint tint
      // behind the red text.
      setBackgroundColor(
        Color.argb(22, Color.red(theme.danger), Color.green(theme.danger), Color.blue(theme.danger)),
      )
      setPadding(formsDp(16), formsDp(12), formsDp(16), formsDp(12))
      addView(TextView(context).apply {
        text = "!"
        formsLabel(20f, theme.danger)
        gravity = Gravity.TOP
      }, LayoutParams(formsDp(24), WRAP_CONTENT))
      addView(TextView(context).apply {
        text = strings.deactivateWarning
        formsLabel(13f, theme.danger)
      }, LayoutParams(0, WRAP_CONTENT, 1f))
    }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    addView(LinearLayout(context).apply {
      orientation = VERTICAL
      setBackgroundColor(theme.surface)
      // The list order sets the on-screen order. The fourth argument is true for the first two
      // rows and false for the third, which has index 2.
      listOf(strings.safeAccount, strings.backupComplete, strings.deactivateAgreement)
        .forEachIndexed { index, item ->
          addView(
            makeSettingsCheckRow(
              context,
              theme,
              item,
              index != 2,
            ),
            LayoutParams(MATCH_PARENT, WRAP_CONTENT),
          )
        }
    }, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = formsDp(12) })

    // Kept in a local so the button's click listener reads the field built in this same render.
    val password = EditText(context).apply {
      hint = strings.passwordConfirmation
      // The password variation masks the typed characters.
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      setTextColor(theme.text)
      setHintTextColor(theme.tertiary)
      textSize = 16f
      background = formsShape(theme.input, 8f, theme.border)
      setPadding(formsDp(16), 0, formsDp(16), 0)
      contentDescription = strings.passwordConfirmation
    }
    addView(
      password,
      LayoutParams(MATCH_PARENT, formsDp(theme.inputHeight)).apply {
        setMargins(formsDp(16), formsDp(12), formsDp(16), 0)
      },
    )
    addView(Button(context).apply {
      text = strings.deactivate
      isAllCaps = false
      textSize = 16f
      setTextColor(Color.WHITE)
      background = formsShape(theme.danger, 8f)
      // The text is passed exactly as typed, empty text included; the call is skipped only when
      // onDeactivate is null.
      setOnClickListener { onDeactivate?.invoke(password.text.toString()) }
    }, LayoutParams(MATCH_PARENT, formsDp(theme.buttonHeight)).apply {
      setMargins(formsDp(16), formsDp(24), formsDp(16), 0)
    })
  }
}
