/*
 * Reads the current user's IM preferences as a record, and writes switch values sent as one JSON
 * object of name-to-int pairs.
 */
package com.pelronix.sdk

import org.json.JSONObject

/** Current-user IM preferences. */
public class PelroNixPreferences internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    public fun get(callback: PelroNixCallback<PelroNixRecord>) { read("imPreferences.get", JSONObject(), callback, ::PelroNixRecord) }
    public fun update(switches: Map<String, Int>, callback: PelroNixCallback<String>) { write("imPreferences.update", JSONObject(switches), callback) }
}
