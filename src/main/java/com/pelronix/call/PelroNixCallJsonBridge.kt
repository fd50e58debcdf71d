/*
 * Exposes the call SDK through JSON strings. `create` builds a `PelroNixCallSdk` from a config
 * object and the IM client registered under `imId`. It stores the SDK under a random id and
 * forwards state snapshots and errors to `receive` as `{"event":…,"data":…}` strings. `invoke`
 * maps a method name plus params JSON to one SDK call and answers through `completion` as
 * `{"ok":…,"error":…}`. `destroy` removes the entry, closes its state subscription and then closes
 * the SDK. All three share the `entries` map.
 */
package com.pelronix.call

import android.content.Context
import com.pelronix.sdk.PelroNixJsonBridge
import org.json.JSONObject
import java.io.Closeable
import java.util.UUID

object PelroNixCallJsonBridge {
    /**
     * Keeps the `imId` so that `create` can refuse a second call SDK for the same IM client.
     */
    private data class Entry(
        val sdk: PelroNixCallSdk,
        val subscription: Closeable,
        val imId: String,
    )

    /**
     * Keys are the random UUID strings returned by `create`, so an id is never derived from
     * `imId`.
     */
    private val entries = linkedMapOf<String, Entry>()

    @JvmStatic
    fun create(
        context: Context,
        imId: String,
        configJson: String,
        receive: (String) -> Unit,
    ): String {
        /**
         * Throws `IllegalArgumentException` with `call_owner_exists` when any live entry already
         * uses this `imId`, so each IM client owns at most one call SDK.
         */
        require(entries.values.none { it.imId == imId }) { "call_owner_exists" }
        val im = PelroNixJsonBridge.client(imId) ?: throw IllegalArgumentException(
            "Required value was null."
        )
        /**
         * Invalid config JSON throws here, and a missing `liveKitUrl` throws at `getString`, so
         * `create` fails before anything is registered.
         */
        val json = JSONObject(configJson)
        /**
         * systemCalls defaults to true. Passing false leaves systemAdapter null.
         */
        val systemAdapter = if (json.optBoolean("systemCalls", true)) {
            PelroNixCallNativeBridge(context)
        } else {
            null
        }
        val sdk = PelroNixCallSdk(
            context,
            im,
            PelroNixCallConfig(
                liveKitUrl = json.getString("liveKitUrl"),
                inviteTimeoutMs = json.optLong("inviteTimeoutMs", 60_000),
                allowInterruptedTokenRenewal = json.optBoolean("allowInterruptedTokenRenewal", false),
                systemAdapter = systemAdapter,
            ),
        )
        val id = UUID.randomUUID().toString()
        /**
         * Each state snapshot is re-parsed from its JSON string and wrapped, for example as
         * `{"event":"state","data":{"status":"idle",…}}`.
         */
        val subscription = sdk.subscribe { state ->
            receive(
                JSONObject()
                    .put("event", "state")
                    .put("data", JSONObject(state.json))
                    .toString(),
            )
        }
        /**
         * Only the error code is forwarded; this replaces any `onError` handler already set on the
         * SDK.
         */
        sdk.onError = { error ->
            receive(
                JSONObject()
                    .put("event", "error")
                    .put("data", JSONObject().put("code", error.code))
                    .toString(),
            )
        }
        /**
         * The entry is stored only after the subscription and error hook are in place.
         */
        entries[id] = Entry(sdk, subscription, imId)
        return id
    }

    @JvmStatic
    fun client(id: String): PelroNixCallSdk? = entries[id]?.sdk

    @JvmStatic
    fun invoke(id: String, method: String, paramsJson: String, completion: (String) -> Unit) {
        // Adapts the string callback to a typed completion: success gives
        // `{"ok":true,"error":null}`, and a failure gives `{"ok":false,"error":{"code":…}}`.
        val typed = PelroNixCallCompletion { error ->
            completion(
                JSONObject()
                    .put("ok", error == null)
                    .put("error", error?.let { JSONObject().put("code", it.code) } ?: JSONObject.NULL)
                    .toString(),
            )
        }
        // An unknown or destroyed id completes with `call_disposed` instead of throwing.
        val sdk = entries[id]?.sdk ?: return typed.complete(PelroNixCallError("call_disposed"))
        try {
            // Any exception thrown while parsing params or starting the call lands in the catch
            // below as `invalid_argument`. An example is an unknown `mediaType` name failing
            // `valueOf`.
            val json = JSONObject(paramsJson)
            when (method) {
                "start" -> sdk.startCall(
                    participants = participants(json),
                    mediaType = PelroNixCallMediaType.valueOf(json.getString("mediaType")),
                    scope = PelroNixCallScope.valueOf(json.optString("scope", "single")),
                    groupId = json.optString("groupId").ifEmpty { null },
                    groupName = json.optString("groupName"),
                    initialCameraEnabled = if (json.isNull("initialCameraEnabled")) {
                        // `isNull` is true both for a missing key and for an explicit JSON null,
                        // so either case leaves the initial camera choice to the native layer.
                        null
                    } else {
                        json.getBoolean("initialCameraEnabled")
                    },
                    completion = typed,
                )
                "accept" -> sdk.accept(typed)
                "reject" -> sdk.reject(json.optString("reason", "rejected"), typed)
                "hangup" -> sdk.hangup(json.optString("reason", "hangup"), typed)
                "microphone" -> sdk.setMicrophoneEnabled(json.getBoolean("enabled"), typed)
                "camera" -> sdk.setCameraEnabled(json.getBoolean("enabled"), typed)
                "switchCamera" -> sdk.switchCamera(typed)
                "audioRoute" -> sdk.selectAudioDevice(json.optString("deviceId"), typed)
                "addParticipants" -> sdk.addParticipants(participants(json), typed)
                else -> typed.complete(PelroNixCallError("unsupported_operation"))
            }
        } catch (e: Exception) {
            // Method names not matched above complete with `unsupported_operation`; only
            // exceptions reach this branch.
            typed.complete(PelroNixCallError("invalid_argument"))
        }
    }

    /**
     * A missing `displayName` becomes an empty string here, not the `userId` default of the
     * participant constructor; a missing `userId` throws.
     */
    private fun participants(json: JSONObject): List<PelroNixCallParticipant> {
        val array = json.getJSONArray("participants")
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            PelroNixCallParticipant(
                userId = item.getString("userId"),
                displayName = item.optString("displayName"),
                avatar = item.optString("avatar"),
            )
        }
    }

    @JvmStatic
    fun destroy(id: String, completion: () -> Unit) {
        // An unknown id still runs `completion` at once, so callers always get their callback.
        val entry = entries.remove(id) ?: return completion()
        // The state subscription is closed first so that no state events reach `receive` while the
        // SDK shuts down.
        entry.subscription.close()
        entry.sdk.close(completion)
    }
}
