/*
 * Describes one row of a directory-style list as an immutable value, carrying its text, style
 * flags, optional avatar and user identity, an optional embedded view and optional callbacks.
 */
package com.pelronix.uikit

import android.view.View

/**
 * Only title is required; every other property has a default, so callers pass just what a row
 * uses, and absent callbacks or toggleValue stay null.
 */
data class PelroNixDirectoryRow(
    val title: String,
    val subtitle: String = "",
    val danger: Boolean = false,
    val singleActionLabel: String? = null,
    val sectionHeader: Boolean = false,
    val contactStyle: Boolean = false,
    val requestStyle: Boolean = false,
    val acceptAction: (() -> Unit)? = null,
    val rejectAction: (() -> Unit)? = null,
    val enabled: Boolean = true,
    val toggleValue: Boolean? = null,
    val avatarUrl: String? = null,
    val userId: String? = null,
    val itemIndex: Int? = null,
    val groupValue: String = "",
    val groupGap: Int = 0,
    val groupListStyle: Boolean = false,
    val groupCentered: Boolean = false,
    val groupVerticalPadding: Int? = null,
    val groupContent: View? = null,
    val action: (() -> Unit)? = null,
    val secondaryAction: (() -> Unit)? = null
)
