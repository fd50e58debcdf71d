/*
 * Optional handlers for the settings screen, one per row or switch; a null click handler leaves
 * its row unclickable and without a chevron.
 */
package com.pelronix.demo

class PelroNixSettingsCallbacks {
    var onOpenAccountSecurity: (() -> Unit)? = null
    var onOpenFontSize: (() -> Unit)? = null
    var onOpenLanguage: (() -> Unit)? = null
    var onOpenDarkMode: (() -> Unit)? = null
    var onNotificationChanged: ((Boolean) -> Unit)? = null
    var onOpenPrivacy: (() -> Unit)? = null
    var onOpenFeedback: (() -> Unit)? = null
    var onOpenAbout: (() -> Unit)? = null
    var onSwitchAccount: (() -> Unit)? = null
    var onLogout: (() -> Unit)? = null
}
