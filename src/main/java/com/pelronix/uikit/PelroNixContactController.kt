/*
 * Builds the remark editor and the friend-settings view for one contact, and sends their edits to
 * the SDK contacts API. Every callback checks isCurrent, both before a request and when its reply
 * arrives, so work from an account that has since ended is dropped or reported with a fixed
 * signed-out message. On success it refreshes the contact list and rebuilds a PelroNixUser from
 * the old JSON with the changed fields, then passes it to the caller's changed callback. settings
 * can build its view only after isBlocked replies, so it hands the view over through ready.
 */
package com.pelronix.uikit

import android.content.Context
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

/**
 * isCurrent is read at call time, so it reflects the account state when each request starts and
 * when each reply arrives.
 */
internal class PelroNixContactController(
    private val sdk: PelroNixSdk,
    private val user: PelroNixUser,
    private val theme: PelroNixTheme,
    private val isCurrent: () -> Boolean
) {
    fun remark(context: Context, changed: (PelroNixUser) -> Unit): PelroNixRemarkEditView {
        val remark = user.string("remark") ?: ""
        // The description prefers the "desc" key, then "description", then an empty string.
        val description = user.string("desc") ?: user.string("description") ?: ""
        return PelroNixRemarkEditView(context, remark, description, theme) { newRemark, newDescription, completion ->
            if (!isCurrent()) {
                completion("当前账号已退出")
                return@PelroNixRemarkEditView
            }
            sdk.contacts.updateRemark(user.userId, newRemark, newDescription) { _, error ->
                if (!isCurrent()) {
                    completion("当前账号已退出")
                    return@updateRemark
                }
                // completion gets null on success and the error message on failure.
                completion(error?.message)
                if (error == null) {
                    sdk.contacts.refresh { _, _ -> }
                    // Only remark and desc are overwritten, and every other field of the original
                    // JSON is kept.
                    val json = JSONObject(user.json)
                        .put("remark", newRemark)
                        .put("desc", newDescription)
                        .toString()
                    changed(PelroNixUser.fromContactJson(json))
                }
            }
        }
    }

    fun settings(
        context: Context,
        changed: (PelroNixUser, Boolean) -> Unit,
        error: (String?) -> Unit,
        onDelete: () -> Unit,
        onReport: () -> Unit,
        ready: (PelroNixFriendSettingsView) -> Unit
    ) {
        // No view exists until the blocked state is known; if that lookup fails, only error runs
        // and ready is never called.
        sdk.contacts.isBlocked(user.userId) { blocked, blockError ->
            if (!isCurrent()) return@isBlocked
            if (blockError != null) {
                error(blockError.message)
                return@isBlocked
            }
            // Only an isStar of exactly 1 counts as starred, so a missing key or any other number
            // means not starred.
            var starred = user.integer("isStar") == 1L
            var isBlocked = blocked ?: false
            // lateinit lets applyResult refer to view before it is assigned; its callbacks come
            // from the view, so they run after the assignment.
            lateinit var view: PelroNixFriendSettingsView

            // isStarChange picks which flag takes value, and on error neither flag changes.
            // Example: a star tap to true that fails keeps starred false, and the render below
            // puts the toggle back.
            fun applyResult(isStarChange: Boolean, value: Boolean, resultError: PelroNixError?) {
                if (!isCurrent()) {
                    return
                }
                if (resultError != null) {
                    error(resultError.message)
                } else {
                    if (isStarChange) starred = value else isBlocked = value
                    sdk.contacts.refresh { _, _ -> }
                    val json = JSONObject(user.json)
                        .put("isStar", if (starred) 1 else 0)
                        .toString()
                    changed(PelroNixUser.fromContactJson(json), isBlocked)
                }
                view.render(starred, isBlocked)
            }
            view = PelroNixFriendSettingsView(
                context,
                starred,
                isBlocked,
                { value ->
                    if (isCurrent()) {
                        sdk.contacts.setStarred(user.userId, value) { _, resultError ->
                            applyResult(true, value, resultError)
                        }
                    }
                },
                { value ->
                    if (isCurrent()) {
                        val contacts = sdk.contacts
                        val userId = user.userId
                        // true blocks and false unblocks, and both replies go through applyResult
                        // with isStarChange false.
                        if (value) {
                            contacts.block(userId) { _, resultError ->
                                applyResult(false, value, resultError)
                            }
                        } else {
                            contacts.unblock(userId) { _, resultError ->
                                applyResult(false, value, resultError)
                            }
                        }
                    }
                },
                theme,
                onDelete,
                onReport
            )
            ready(view)
        }
    }
}
