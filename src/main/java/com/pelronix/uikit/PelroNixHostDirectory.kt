/*
 * Gets a list of users from the host app through a contact picker, a directory provider or a
 * fallback loader, and builds a direct conversation between the current user and one chosen user.
 * All load paths report through one guarded callback. It passes on only the first result, on the
 * main thread, after filtering. The conversation builder gives the same id from either side of the
 * pair.
 */
package com.pelronix.uikit

import android.os.Handler
import android.os.Looper
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixUser
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

internal fun loadHostDirectory(theme: PelroNixTheme, request: PelroNixDirectoryRequest, fallback: (PelroNixCallback<List<PelroNixUser>>) -> Unit, completion: PelroNixCallback<List<PelroNixUser>>) {
    // Providers or pickers may call back more than once, or throw after calling back, so this flag
    // stops any later result from reaching completion.
    val completed = AtomicBoolean(false)
    val mainThread = Handler(Looper.getMainLooper())
    // Delivers only the first result, on the main thread, filtered and de-duplicated.
    val guardedCompletion = PelroNixCallback<List<PelroNixUser>> { users, error ->
        if (!completed.compareAndSet(false, true)) return@PelroNixCallback
        mainThread.post {
            // Blank and excluded ids are dropped and the first user for each id is kept: [a, b, a,
            // ""] with b excluded gives [a].
            val filtered = users?.asSequence()?.filter { !it.userId.isBlank() && it.userId !in request.excludedUserIds }?.distinctBy { it.userId }?.toList()
            // The limit is checked only on the picker path and on the filtered count: maximum 2
            // with three distinct users returns a null list and an error.
            if (error == null && theme.contactPicker != null && request.maximum?.let { filtered.orEmpty().size > it } == true) {
                completion.complete(null, PelroNixError("directory_selection_limit", "选择人数超过上限"))
                return@post
            }
            completion.complete(filtered, error)
        }
    }
    try {
        val contactPicker = theme.contactPicker
        // A configured picker takes precedence; without a directory provider, the fallback is
        // wrapped as one.
        if (contactPicker != null) contactPicker.pick(request, guardedCompletion)
        else (theme.directoryProvider ?: PelroNixDirectoryProvider(fallback)).load(guardedCompletion)
    } catch (error: Exception) {
        // Only synchronous throws land here, and the guard ignores them if a result was already
        // delivered.
        guardedCompletion.complete(null, error as? PelroNixError ?: PelroNixError("directory_failed", "宿主通讯录暂不可用", true))
    }
}

@Throws(JSONException::class)
internal fun hostDirectConversation(currentUserId: String, user: PelroNixUser): PelroNixConversation {
    // Throws IllegalArgumentException for blank ids or a conversation with oneself.
    require(currentUserId.isNotBlank() && user.userId.isNotBlank() && currentUserId != user.userId)
    // Order both ids numerically when possible, otherwise lexically, so the id is the same from either side.
    val ordered = currentUserId.toBigIntegerOrNull()?.let { left -> user.userId.toBigIntegerOrNull()?.let { right -> left <= right } } ?: (currentUserId <= user.userId)
    val pair = if (ordered) listOf(currentUserId, user.userId) else listOf(user.userId, currentUserId)
    return PelroNixConversation.fromJson(JSONObject()
        .put("conversationId", "si_${pair[0]}_${pair[1]}")
        .put("conversationType", 0)
        .put("targetId", user.userId)
        .put("name", directoryName(user))
        .put("avatar", user.avatar ?: "")
        .toString())
}
