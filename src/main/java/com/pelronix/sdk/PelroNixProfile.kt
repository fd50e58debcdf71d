/*
 * Fetches the current profile as a record, and sends profile.update with either a reparsed copy of
 * the caller's JSON object or only avatar and sign.
 */
package com.pelronix.sdk

import org.json.JSONObject

/** Current Mixin profile. */
public class PelroNixProfile internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    public fun get(callback: PelroNixCallback<PelroNixRecord>) { read("profile.get", JSONObject(), callback, ::PelroNixRecord) }
    public fun update(fields: JSONObject, callback: PelroNixCallback<String>) { write("profile.update", JSONObject(fields.toString()), callback) }
    public fun update(avatar: String?, sign: String?, callback: PelroNixCallback<String>) { write("profile.update", params("avatar" to avatar, "sign" to sign), callback) }
}
